package coldfusion.serverless;

public class ServerlessUtil {

	/**
	 * AWS Lambda sets AWS_LAMBDA_FUNCTION_NAME in every function's environment.
	 */
	public static boolean isLambdaEnv() {
		return System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;
	}
}
