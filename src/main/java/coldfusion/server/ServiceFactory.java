package coldfusion.server;

public class ServiceFactory {

	private static final RuntimeService runtimeService = new RuntimeService();

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	/**
	 * Settings: the system properties coldfusion.tempcache.dir (the system temp folder by
	 * default) and coldfusion.image.expiry (minutes a temporary image is kept, 5 by default).
	 */
	public static class RuntimeService {

		public String getTempCacheDirectory() {
			return System.getProperty("coldfusion.tempcache.dir", System.getProperty("java.io.tmpdir"));
		}

		public int getCFImageExpiryTime() {
			return Integer.getInteger("coldfusion.image.expiry", 5).intValue();
		}
	}
}
