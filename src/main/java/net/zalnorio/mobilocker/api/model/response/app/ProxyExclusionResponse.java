package net.zalnorio.mobilocker.api.model.response.app;

import java.util.ArrayList;

/**
 * Sites the global proxy must not be used for; added after the built-in exclusions.
 */
public class ProxyExclusionResponse {

    public ArrayList<String> exclusions;
}
