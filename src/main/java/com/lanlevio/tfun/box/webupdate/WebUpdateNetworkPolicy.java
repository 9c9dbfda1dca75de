/*
 * Decides which bundle download URIs are permitted: any https URI with a host and no user info,
 * plus plain http to a single loopback origin, but only when the app is debuggable and a mock URL
 * is configured. create validates and canonicalises the mock URL once; allows is then called for
 * each URI, as WebUpdateManifest does for bundleUrl. getMockServerUrl returns that canonical
 * origin, or an empty string under the HTTPS-only policy.
 */
package com.lanlevio.tfun.box.webupdate;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.net.URI;

/**
 * 定义 Web 包下载允许的传输策略。
 *
 * <p>调试构建可显式允许本机 HTTP 模拟服务器；发布构建始终拒绝明文下载。
 */
final class WebUpdateNetworkPolicy {

    /**
     * Null in the HTTPS-only policy, which makes allows refuse every http URI.
     */
    private final URI mockOrigin;
    private final String mockServerUrl;

    private WebUpdateNetworkPolicy(URI mockOrigin, String mockServerUrl) {
        this.mockOrigin = mockOrigin;
        this.mockServerUrl = mockServerUrl;
    }

    static WebUpdateNetworkPolicy create(Context context, String configuredMockUrl)
        throws WebUpdateException {
        // Reads the FLAG_DEBUGGABLE bit from the application flags, so non-debuggable builds
        // always take the HTTPS-only path.
        final boolean debuggable =
            (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return create(debuggable, configuredMockUrl);
    }

    static WebUpdateNetworkPolicy create(boolean debuggable, String configuredMockUrl)
        throws WebUpdateException {
        final String normalizedMock = configuredMockUrl == null
            ? ""
            : configuredMockUrl.trim();
        // A null or blank mock URL, or a non-debuggable build, yields HTTPS-only without
        // validating the URL at all.
        if (normalizedMock.isEmpty() || !debuggable) {
            return httpsOnly();
        }

        try {
            final URI mockUri = new URI(normalizedMock);
            final String host = mockUri.getHost();
            final boolean loopbackHost =
                "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host);
            final String path = mockUri.getPath();
            final boolean rootPath = path == null || path.isEmpty() || "/".equals(path);
            if (
                !"http".equalsIgnoreCase(mockUri.getScheme())
                    || !loopbackHost
                    || mockUri.getPort() < 1
                    || mockUri.getUserInfo() != null
                    || mockUri.getQuery() != null
                    || mockUri.getFragment() != null
                    || !rootPath
            ) {
                throw new WebUpdateException(
                    "INSECURE_URL",
                    "本地 Web 热更新服务只能使用带端口的 127.0.0.1/localhost HTTP 根地址"
                );
            }
            // 只允许精确 origin，避免宿主名、用户信息或后缀技巧扩大本地明文传输范围。
            final String canonicalUrl = "http://" + host.toLowerCase() + ":" + mockUri.getPort();
            return new WebUpdateNetworkPolicy(new URI(canonicalUrl), canonicalUrl);
        } catch (WebUpdateException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new WebUpdateException(
                "INSECURE_URL",
                "本地 Web 热更新服务地址无效",
                exception
            );
        }
    }

    static WebUpdateNetworkPolicy httpsOnly() {
        return new WebUpdateNetworkPolicy(null, "");
    }

    String getMockServerUrl() {
        return mockServerUrl;
    }

    boolean allows(URI uri) {
        if (uri == null || uri.getHost() == null || uri.getUserInfo() != null) {
            return false;
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return true;
        }
        // An http URI matches only when its host and port equal the mock origin's; a URI without
        // an explicit port has port -1 and cannot match, since the mock port is at least 1.
        return mockOrigin != null
            && "http".equalsIgnoreCase(uri.getScheme())
            && mockOrigin.getHost().equalsIgnoreCase(uri.getHost())
            && mockOrigin.getPort() == uri.getPort();
    }
}
