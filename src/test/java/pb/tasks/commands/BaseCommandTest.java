/*
 * Checks how BaseCommand.getAggOQL turns a criteria group into an OQL predicate over the key list
 * k, and how isErrorReq spots an error request. FIELDS gives each field id its position in k, and
 * TYPES gives the type that decides how a value is written.
 */
package pb.tasks.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;

public class BaseCommandTest {

	/**
	 * The index of a field id here becomes the k.get index, and the type at the same index in
	 * TYPES picks the literal form: strings quoted, longs with an L suffix, doubles as written.
	 */
	static final ArrayList<String> FIELDS = new ArrayList<String>(Arrays.asList("RDSValuationJob:ValuationJobName",
			"RDSValuationContext:ValidD", "RDSResult:MTM"));
	static final ArrayList<String> TYPES = new ArrayList<String>(Arrays.asList("string", "long", "double"));

	/**
	 * Public so other tests reuse it; the values go into a HashSet, so duplicates collapse and
	 * order is lost.
	 */
	public static CriteriaEntity criteria(String entity, String field, int operator, String... values) {
		CriteriaEntity c = new CriteriaEntity();
		c.setEntityName(entity);
		c.setFieldName(field);
		c.setOperator(operator);
		c.setFieldValueSet(new HashSet<String>(Arrays.asList(values)));
		return c;
	}

	static CriteriaGroupEntity group(CriteriaEntity... criteria) {
		CriteriaGroupEntity g = new CriteriaGroupEntity();
		g.setCriteriaSet(new HashSet<CriteriaEntity>(Arrays.asList(criteria)));
		return g;
	}

	static String oql(CriteriaEntity... criteria) {
		return new BaseCommand().getAggOQL(group(criteria), FIELDS, TYPES);
	}

	@Test
	public void predicatesFollowTheFieldType() {
		// Spaces around a string value are trimmed, and a single quote is doubled inside the
		// literal.
		assertEquals("k.get(0) in SET('JOB1')", oql(criteria("RDSValuationJob", "ValuationJobName", 0, " JOB1 ")));
		assertEquals("k.get(0) in SET('O''NEIL')", oql(criteria("RDSValuationJob", "ValuationJobName", 0, "O'NEIL")));
		assertEquals("k.get(1) in SET(5L)", oql(criteria("RDSValuationContext", "ValidD", 0, "5")));
		assertEquals("k.get(2) in SET(1.5)", oql(criteria("RDSResult", "MTM", 0, "1.5")));
		// Operator 5 gives a <= comparison with a trailing space instead of a SET.
		assertEquals("k.get(1) <= 5L ", oql(criteria("RDSValuationContext", "ValidD", 5, "5")));
		// The criteria sit in a HashSet, so the AND may join them in either order, and both orders
		// are accepted.
		String both = oql(criteria("RDSValuationJob", "ValuationJobName", 0, "JOB1"),
				criteria("RDSValuationContext", "ValidD", 0, "5"));
		assertTrue(both, both.equals("k.get(0) in SET('JOB1') AND k.get(1) in SET(5L)")
				|| both.equals("k.get(1) in SET(5L) AND k.get(0) in SET('JOB1')"));
	}

	@Test
	public void blankAndUnknownCriteriaAreSkipped() {
		// A blank value alone yields null, not an empty string, and so does a field missing from
		// FIELDS such as ERRORCOUNT.
		assertNull(oql(criteria("RDSValuationJob", "ValuationJobName", 0, " ")));
		assertNull(oql(criteria("RDSResult", "ERRORCOUNT", 0, "1")));
		// A blank criterion next to a valid one is dropped, leaving only the valid predicate.
		assertEquals("k.get(1) in SET(5L)", oql(criteria("RDSValuationJob", "ValuationJobName", 0, ""),
				criteria("RDSValuationContext", "ValidD", 0, "5")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aValueThatIsNoNumberFailsTheWholeQuery() {
		// A date text for the long field ValidD throws IllegalArgumentException even though the
		// other criterion is valid.
		oql(criteria("RDSValuationJob", "ValuationJobName", 0, "JOB1"), criteria("RDSValuationContext", "ValidD", 0, "01/02/2010"));
	}

	@Test
	public void anErrorRequestHasAnErrorCountCriterionWithAValue() {
		// Only an ERRORCOUNT criterion with a non-blank value marks an error request.
		assertTrue(new BaseCommand().isErrorReq(group(criteria("RDSResult", "ERRORCOUNT", 0, "1"))));
		assertFalse(new BaseCommand().isErrorReq(group(criteria("RDSResult", "ERRORCOUNT", 0, " "))));
		assertFalse(new BaseCommand().isErrorReq(group(criteria("RDSResult", "MTM", 0, "1"))));
	}
}
