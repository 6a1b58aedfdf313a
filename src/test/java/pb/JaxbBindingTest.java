/*
 * Unmarshals three class-path XML resources through JAXB contexts built from the pb.messages,
 * pb.index and pb.measure packages. It checks that each element lands in the expected generated
 * property. Each test builds its own context from a package name, so each package needs the JAXB
 * factory or index metadata that JAXBContext.newInstance looks up.
 */
package pb;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Element;

import pb.index.CacheIndex;
import pb.index.IndexEntity;
import pb.measure.PBMeasureType;
import pb.measure.PBMeasures;
import pb.messages.ContextEntity;
import pb.messages.CriteriaEntity;
import pb.messages.Request;
import pb.messages.RequestEntity;

public class JaxbBindingTest {

	/**
	 * The leading slash makes the name absolute, so the resources sit at the class-path root
	 * rather than under pb.
	 */
	private InputStream resource(String name) {
		return getClass().getResourceAsStream("/" + name);
	}

	@Test
	public void requestFileUnmarshalsWithEveryPart() throws Exception {
		Request request = (Request) JAXBContext.newInstance("pb.messages").createUnmarshaller()
				.unmarshal(resource("request.xml"));
		RequestEntity r = request.getRequest();
		assertEquals("/RV/TradeAgg", r.getPortfolioGroupRegion());
		assertEquals("test@localhost", r.getPortfolioName());
		assertEquals("req1", r.getRequestId());
		assertEquals("REPLINE", r.getRequestType());
		assertEquals(Arrays.asList("RDSResult:AssetId", "RDSResult:MTM"), r.getQuery().getFieldIdSet());
		CriteriaEntity c = r.getQuery().getCriteriaGroup().getCriteriaSet().get(0);
		assertEquals("RDSValuationJob", c.getEntityName());
		assertEquals("ValuationJobName", c.getFieldName());
		assertEquals(Arrays.asList("JOB1", "JOB2"), c.getFieldValueSet());
		ContextEntity ctx = r.getRequestContext();
		assertEquals("ctx", ctx.getContextName());
		assertEquals(1, ctx.getContextType());
		// Entry keys and values are untyped content, which this input yields as DOM Elements;
		// hence the casts and getTextContent.
		ContextEntity.Context.Entry e = ctx.getContext().getEntry().get(0);
		assertEquals("USERID", ((Element) e.getKey()).getTextContent());
		assertEquals("user1", ((Element) e.getValue()).getTextContent());
		assertEquals("pb.client.adapter.CSVAdapter", r.getDataAdapter().getName());
		// Index 1 of the props content is taken, so fileName must be the second child of props in
		// request.xml.
		Element prop = (Element) r.getDataAdapter().getProps().getAny().get(1);
		assertEquals("fileName", prop.getNodeName());
		assertEquals("out", prop.getTextContent());
	}

	@Test
	public void indexFileUnmarshals() throws Exception {
		CacheIndex index = (CacheIndex) JAXBContext.newInstance("pb.index").createUnmarshaller()
				.unmarshal(resource("index.xml"));
		IndexEntity i = index.getINDEX().get(0);
		assertEquals("jobIdx", i.getINDEXNAME());
		assertEquals("FUNCTIONAL", i.getINDEXTYPE());
		assertEquals("/RV/TradeAgg", i.getINDEXREGION());
		assertEquals("RDSValuationContext:ValuationJobId", i.getINDEXKEY());
		assertEquals("DETAILS", i.getINDEXSUBREGION());
		assertEquals("127.0.0.1:40404", i.getSERVERENDPOINT());
	}

	@Test
	public void measuresFileUnmarshals() throws Exception {
		// The declared-type form of unmarshal returns a JAXBElement whose value is bound to
		// PBMeasures whatever the root element is called.
		PBMeasures measures = JAXBContext.newInstance("pb.measure").createUnmarshaller()
				.unmarshal(new StreamSource(resource("measures.xml")), PBMeasures.class).getValue();
		PBMeasureType m = measures.getPBMeasure().get(0);
		assertEquals("CR01", m.getName());
		assertEquals(Arrays.asList("CR01", "CS01"), m.getGfMeasureNames().getGfMeasureName());
		assertEquals("CSTenor", m.getDimType());
		assertEquals("5Y", m.getDimValue());
		assertEquals("USD", m.getDefaultCrcy());
	}
}
