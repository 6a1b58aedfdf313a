package pb.tasks.commands;

import java.util.ArrayList;

import pb.entities.CriteriaEntity;
import pb.entities.CriteriaGroupEntity;
import pb.tasks.PBDataPurgeTask;
import pb.utils.ErrorUtils;

/** What the commands share: the key predicate of a request's criteria, and the error columns. */
public class BaseCommand {

	/** Columns of an ERROR_DETAILS row, "RDSErrorDetail:&lt;Field&gt;". */
	protected ArrayList<String> errorColumns = ErrorUtils.ERROR_COLUMNS;

	/**
	 * OQL predicate on the key k of the criteria whose field is in fields: IN on the values
	 * (quoted for strings, L-suffixed for longs), &lt;= for operator 5 on a long; criteria
	 * without a non-blank value are skipped. Null when no criterion applies.
	 */
	protected String getAggOQL(CriteriaGroupEntity cge, ArrayList fields, ArrayList types) {
		// A null result means no key filter, not an empty match.
		return PBDataPurgeTask.getAggOQL(cge, fields, types);
	}

	/** True when the request asks for errors: an RDSResult:ERRORCOUNT criterion with a value. */
	protected boolean isErrorReq(CriteriaGroupEntity cge) {
		for (CriteriaEntity criteria : (Iterable<CriteriaEntity>) cge.getCriteriaSet()) {
			if ("RDSResult".equals(criteria.getEntityName()) && "ERRORCOUNT".equals(criteria.getFieldName())) {
				// Blank values such as "  " don't count; one non-blank value is enough.
				for (String value : criteria.getFieldValueSet()) {
					if (value.trim().length() > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
