/*
 * Builds request URLs from a base address plus the BrisatoData path. Server id 500 gives FindData,
 * 503 gives AdCallback, 501 and 502 give an empty string, and any other id gives null.
 */
package com.brisato.lib.utils;

public final class AdServerUrls implements UrlProvider {
	private static String serviceUrl = "http://api.example:8080/";
	private static String overseaServiceUrl = "http://api-overseas.example:8080/";
	private static String testServerUrl = "http://203.0.113.10:8080/";
	private static String dataPath = "BrisatoData";

	@Override
	public final String getServiceUrl(int serverId) {
		// serviceUrl is static, so a switch to the oversea or test address lasts for all later
		// calls. The test check runs second and wins when both flags are set.
		if (BrisatoConfig.getInstance().OVERSEA) {
			serviceUrl = overseaServiceUrl;
		}
		if (BrisatoConfig.getInstance().TEST_SERVER) {
			serviceUrl = testServerUrl;
		}
		String url;
		switch(serverId) {
			case 500:
				url = "" + serviceUrl + dataPath + "/FindData";
				break;
			case 501:
			case 502:
				url = "";
				break;
			case 503:
				url = "" + serviceUrl + dataPath + "/AdCallback";
				break;
			default:
				url = null;
				break;
		}
		return url;
	}
}
