/*
 * Builds a DRILLTHRU RequestEntity with a query, a criteria group of two criteria and a context of
 * variables. It writes the entity with GemFire's DataSerializer into a byte array, reads it back
 * and checks each field that was set. The criteria are held in a HashSet, so the loop tells them
 * apart by field name instead of by position.
 */
package pb.entities;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.junit.Test;

import com.gemstone.gemfire.DataSerializer;

public class RequestEntitySerializationTest {

	@Test
	public void requestComesBackWithQueryCriteriaAndContext() throws Exception {
		CriteriaEntity job = new CriteriaEntity();
		job.setEntityName("RDSValuationJob");
		job.setFieldName("ValuationJobName");
		job.setOperator(5);
		job.setFieldValueSet(new HashSet<String>(Arrays.asList("JOB1", "JOB2")));
		CriteriaEntity keys = new CriteriaEntity();
		keys.setEntityName("RDSResult");
		keys.setFieldName("AssetId");
		ArrayList<Object> key = new ArrayList<Object>(Arrays.asList(7L, "T1"));
		// This value set holds one list rather than strings, through a raw HashSet, so a
		// non-string value must survive the round trip too.
		keys.setFieldValueSet(new HashSet(Arrays.asList(key)));
		CriteriaGroupEntity group = new CriteriaGroupEntity();
		group.setCriteriaSet(new HashSet<CriteriaEntity>(Arrays.asList(job, keys)));
		QueryEntity query = new QueryEntity();
		// A LinkedHashSet keeps the field order on write, but the check below compares with a
		// HashSet, so order after reading is not tested.
		query.setFieldIdSet(new LinkedHashSet<String>(Arrays.asList("RDSResult:AssetId", "RDSResult:MTM")));
		query.setCriteriaGroup(group);
		ContextEntity ctx = new ContextEntity();
		ctx.setContextName("ctx");
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("USERID", "u1");
		ctx.setContext(vars);
		RequestEntity req = new RequestEntity();
		req.setRequestId("r1");
		req.setRequestType("DRILLTHRU");
		req.setPortfolioName("p");
		req.setPortfolioGroupRegion("/RV/IssuerAgg");
		req.setPortfolioDetailRegion("/RV/TradeAgg");
		req.setQuery(query);
		req.setRequestContext(ctx);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing and reading use the same byte array, so the request and each nested entity must
		// be handled by DataSerializer in both directions.
		DataSerializer.writeObject(req, new DataOutputStream(bytes));
		RequestEntity back = DataSerializer.readObject(
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		assertEquals("r1", back.getRequestId());
		assertEquals("DRILLTHRU", back.getRequestType());
		assertEquals("p", back.getPortfolioName());
		assertEquals("/RV/IssuerAgg", back.getPortfolioGroupRegion());
		assertEquals("/RV/TradeAgg", back.getPortfolioDetailRegion());
		assertEquals("u1", back.getRequestContext().getContext().get("USERID"));
		assertEquals("ctx", back.getRequestContext().getContextName());
		assertEquals(new HashSet<String>(Arrays.asList("RDSResult:AssetId", "RDSResult:MTM")),
				back.getQuery().getFieldIdSet());
		HashSet<CriteriaEntity> criteria = back.getQuery().getCriteriaGroup().getCriteriaSet();
		assertEquals(2, criteria.size());
		for (CriteriaEntity c : criteria) {
			// Only the job criterion has the field name ValuationJobName, so every other criterion
			// is the RDSResult one.
			if (c.getFieldName().equals("ValuationJobName")) {
				assertEquals("RDSValuationJob", c.getEntityName());
				assertEquals(5, c.getOperator());
				assertEquals(new HashSet<String>(Arrays.asList("JOB1", "JOB2")), c.getFieldValueSet());
			} else {
				assertEquals("RDSResult", c.getEntityName());
				// The list compares by content, so a new set holding the same list equals the one
				// read back.
				assertEquals(new HashSet(Arrays.asList(key)), c.getFieldValueSet());
			}
		}
	}
}
