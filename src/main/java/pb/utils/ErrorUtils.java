package pb.utils;

import java.util.ArrayList;
import java.util.Arrays;

import com.citi.rds.model.risk.RDSErrorDetail;

/**
 * The error columns of a trade. An ERROR_DETAILS row is the measure's name, its value,
 * then the values getErrorData gives.
 */
public class ErrorUtils {

	/**
	 * This list is shared: BaseCommand keeps a reference, so changing it changes every command's
	 * columns.
	 */
	public static final ArrayList<String> ERROR_COLUMNS = new ArrayList<String>(Arrays.asList(
			"RDSErrorDetail:Measure", "RDSErrorDetail:Value", "RDSErrorDetail:ErrorCode",
			"RDSErrorDetail:ErrorType", "RDSErrorDetail:ErrorMsg", "RDSErrorDetail:ErrorSrc",
			"RDSErrorDetail:ErrorTime"));

	/** A new list of the detail's error values, in ERROR_COLUMNS order after the first two. */
	public ArrayList<Object> getErrorData(RDSErrorDetail detail) {
		// The order must match ERROR_COLUMNS from ErrorCode to ErrorTime.
		return new ArrayList<Object>(Arrays.asList(detail.getErrorCode(), detail.getErrorType(),
				detail.getErrorMsg(), detail.getErrorSrc(), detail.getErrorTime()));
	}
}
