/*
 * Stand-in for RDS's model class com.citi.rds.model.trade.RDSCDSContract (RDS's own library can't be had here):
 * only the members the RV code calls, and the attributes its OQL reads.
 */
package com.citi.rds.model.trade;

import java.io.Serializable;
import java.util.HashMap;

import com.citi.rds.model.RDSTimeSeriesModel;

public class RDSCDSContract extends RDSTimeSeriesModel {

	private static final long serialVersionUID = 1L;

	private long ActvCrCrvId;
	private String BuySellC;
	private String CitiTrdTyp;
	private String CptyAct;
	private String FirmActMnem;
	private double FixdRcvryA;
	private String IssCrcyC;
	private String IssrShrtN;
	private String IssrSubord;
	private int MarxIssrI;
	private long MatD;
	private double NotionalA;
	private String OasysDealID;
	private double PremR;
	private String RestructTypC;
	private String Strtgy;
	private String TrdDesc;
	private long TrdI;

	public long getActvCrCrvId() {
		return ActvCrCrvId;
	}

	public String getBuySellC() {
		return BuySellC;
	}

	public String getCitiTrdTyp() {
		return CitiTrdTyp;
	}

	public String getCptyAct() {
		return CptyAct;
	}

	public String getFirmActMnem() {
		return FirmActMnem;
	}

	public double getFixdRcvryA() {
		return FixdRcvryA;
	}

	public String getIssCrcyC() {
		return IssCrcyC;
	}

	public String getIssrShrtN() {
		return IssrShrtN;
	}

	public String getIssrSubord() {
		return IssrSubord;
	}

	public int getMarxIssrI() {
		return MarxIssrI;
	}

	public long getMatD() {
		return MatD;
	}

	public double getNotionalA() {
		return NotionalA;
	}

	public String getOasysDealID() {
		return OasysDealID;
	}

	public double getPremR() {
		return PremR;
	}

	public String getRestructTypC() {
		return RestructTypC;
	}

	public String getStrtgy() {
		return Strtgy;
	}

	public String getTrdDesc() {
		return TrdDesc;
	}

	public long getTrdI() {
		return TrdI;
	}

	private HashMap<String, AccountRole> ActRole = new HashMap<String, AccountRole>();
	private HashMap<String, InstrumentIdentifier> AltFi = new HashMap<String, InstrumentIdentifier>();
	private HashMap<String, TradeIdentifier> AltTrdI = new HashMap<String, TradeIdentifier>();
	private HashMap<String, Amount> Amt = new HashMap<String, Amount>();

	/** The accounts of the trade by role ("CPTY"); null when absent. */
	public AccountRole getActRole(String role) {
		return ActRole.get(role);
	}

	/** The instrument ids by type ("CUSP", "ISIN"); null when absent. */
	public InstrumentIdentifier getAltFi(String type) {
		return AltFi.get(type);
	}

	/** The trade ids by type ("TXNI^Oasys"); null when absent. */
	public TradeIdentifier getAltTrdI(String type) {
		return AltTrdI.get(type);
	}

	/** The amounts by type ("UPFRONT", "BRK", ...); null when absent. */
	public Amount getAmt(String type) {
		return Amt.get(type);
	}

	public static class AccountRole implements Serializable {

		private static final long serialVersionUID = 1L;

		private String ActAltI;

		public String getActAltI() {
			return ActAltI;
		}
	}

	public static class InstrumentIdentifier implements Serializable {

		private static final long serialVersionUID = 1L;

		private String FiAltI;

		public String getFiAltI() {
			return FiAltI;
		}
	}

	public static class TradeIdentifier implements Serializable {

		private static final long serialVersionUID = 1L;

		private String TrdAltI;

		public String getTrdAltI() {
			return TrdAltI;
		}
	}

	public static class Amount implements Serializable {

		private static final long serialVersionUID = 1L;

		private double AmtValA;

		public double getAmtValA() {
			return AmtValA;
		}
	}
}
