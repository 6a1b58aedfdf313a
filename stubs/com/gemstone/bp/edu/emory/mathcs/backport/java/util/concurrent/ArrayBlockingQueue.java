/*
 * Stand-in for GemFire 6's backport class
 * com.gemstone.bp.edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue,
 * which Geode dropped: hands on to java.util.concurrent.ArrayBlockingQueue.
 */
package com.gemstone.bp.edu.emory.mathcs.backport.java.util.concurrent;

public class ArrayBlockingQueue<E> extends java.util.concurrent.ArrayBlockingQueue<E> {

	private static final long serialVersionUID = 1L;

	public ArrayBlockingQueue(int capacity, boolean fair) {
		super(capacity, fair);
	}
}
