/*
 * Builds endpoint URLs from fixed base URLs and a numeric server id. getServiceUrl covers the push
 * service ids and passes 7, 10 and 11 on to getCommonUrl, which handles only those three. Any
 * other id gives null. When the config's TEST_SERVER flag is set, the base URLs are switched to
 * alternative ones before building.
 */
package com.brisato.lib.utils;

public final class ServerUrls
  implements UrlProvider
{
  private static String webServerUrl = "http://www.web-server.example:8080/";
  private static String ipServerUrl = "http://203.0.113.16:80/";
  private static String pushServerUrl = "http://push.main-server.example:8080/";
  private static String testServerUrl = "http://test.web-server.example:8080/";
  private static String mainServerUrl = "http://www.main-server.example:8080/";
  private static String serviceName = "PushCenter";
  private static String pathPrefix = "App/";

  /**
   * Example: id 10 gives the web base + "App/app/loadControllerKeyMap".
   */
  public static String getCommonUrl(int serverId)
  {
    if (BrisatoConfig.getInstance().TEST_SERVER)
      webServerUrl = ipServerUrl;
    String str;
    switch (serverId)
    {
    case 7:
      str = webServerUrl + pathPrefix + "game/TouchSimulateCheckAction";
      break;
    case 10:
      str = webServerUrl + pathPrefix + "app/loadControllerKeyMap";
      break;
    case 11:
      str = webServerUrl + pathPrefix + "app/CheckControllerKeyMapUpdateTimeAction";
      break;
    default:
      str = null;
      break;
    }
    return str;
  }

  @Override
  public final String getServiceUrl(int serverId)
  {
    String str = null;
    if (BrisatoConfig.getInstance().TEST_SERVER)
    {
      mainServerUrl = testServerUrl;
      pushServerUrl = testServerUrl;
    }
    switch (serverId)
    {
    default:
      return str;
    case 0:
      // Id 0 uses the main base; the other push ids use the push base.
      str = mainServerUrl + serviceName + "/checkpushmessage";
      return str;
    case 3:
      str = "";
      return str;
    case 1:
      str = pushServerUrl + serviceName + "/getpushmessage";
      return str;
    case 2:
      str = pushServerUrl + serviceName + "/getpushimg";
      return str;
    case 4:
      str = pushServerUrl + serviceName + "/getpushbigimg";
      return str;
    case 5:
      str = pushServerUrl + serviceName + "/getCountId";
      return str;
    case 6:
      str = pushServerUrl + serviceName + "/addOperationRecord";
      return str;
    case 7:
    case 10:
    case 11:
      str = getCommonUrl(serverId);
      return str;
    case 8:
      str = pushServerUrl + serviceName + "/checkIsOpen";
      return str;
    // Case 9 has no statement of its own, so it leaves the switch and reaches the lines below;
    // every other case returns inside the switch. Example: id 9 gives the push base +
    // "PushCenter/findPlatformApkURL".
    case 9:
    }
    str = pushServerUrl + serviceName + "/findPlatformApkURL";
    return str;
  }
}
