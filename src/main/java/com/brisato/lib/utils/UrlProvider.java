/*
 * Maps an integer service id to the URL of that service.
 */
package com.brisato.lib.utils;

interface UrlProvider {
    String getServiceUrl(int id);
}
