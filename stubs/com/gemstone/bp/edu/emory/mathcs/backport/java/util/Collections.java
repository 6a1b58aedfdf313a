/*
 * Stand-in for GemFire 6's backport class com.gemstone.bp.edu.emory.mathcs.backport.java.util.Collections,
 * which Geode dropped: hands on to java.util.Collections.
 */
package com.gemstone.bp.edu.emory.mathcs.backport.java.util;

import java.util.Comparator;
import java.util.List;

public class Collections {

	public static <T> void sort(List<T> list, Comparator<? super T> c) {
		java.util.Collections.sort(list, c);
	}
}
