/*
 * Exposes two shared Tomcat JULI loggers, named coldfusion.server and coldfusion.application.
 */
package coldfusion.log;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CFLogs {

	public static final Log SERVER_LOG = LogFactory.getLog("coldfusion.server");
	public static final Log APPLICATION_LOG = LogFactory.getLog("coldfusion.application");
}
