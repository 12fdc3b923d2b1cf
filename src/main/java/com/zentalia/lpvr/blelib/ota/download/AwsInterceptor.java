/*
 * Signs each request with AWS SigV4 by copying it into an AWS SDK DefaultRequest: the endpoint,
 * path, method, query and body go in, an AWS4Signer adds its headers, and those headers are copied
 * onto a rebuilt OkHttp request that continues down the chain. Credentials are read from the
 * provider on every request, so refreshed credentials are used without rebuilding the interceptor.
 */
package com.zentalia.lpvr.blelib.ota.download;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Signs each OkHttp request with AWS Signature Version 4 for the given service and region.
 */
public class AwsInterceptor implements Interceptor {
    private final AWSCredentialsProvider mCredentialsProvider;
    private final String mServiceName;
    private final String mRegion;

    public AwsInterceptor(AWSCredentialsProvider credentialsProvider, String serviceName, String region) {
        mCredentialsProvider = credentialsProvider;
        mServiceName = serviceName;
        mRegion = region;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        DefaultRequest<Void> awsRequest = new DefaultRequest<>(mServiceName);
        awsRequest.setEndpoint(URI.create(url.scheme() + "://" + url.host() + (url.port() == HttpUrl.defaultPort(url.scheme()) ? "" : ":" + url.port())));
        // The path is used in encoded form, so the signature covers the path exactly as it goes on
        // the wire.
        awsRequest.setResourcePath(url.encodedPath());
        awsRequest.setHttpMethod(HttpMethodName.valueOf(request.method()));
        // queryParameter returns only the first value for a name, so a repeated name such as
        // a=1&a=2 is signed as a=1.
        for (String name : url.queryParameterNames()) {
            awsRequest.addParameter(name, url.queryParameter(name));
        }
        RequestBody body = request.body();
        if (body != null) {
            // The body is written into a buffer so the signer can hash it. The same body object
            // stays on the rebuilt request and is written again when sent, so it must allow being
            // written twice.
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            awsRequest.setContent(new ByteArrayInputStream(buffer.readByteArray()));
        } else {
            // A request without a body is signed as an empty payload.
            awsRequest.setContent(new ByteArrayInputStream(new byte[0]));
        }
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(mServiceName);
        signer.setRegionName(mRegion);
        signer.sign(awsRequest, mCredentialsProvider.getCredentials());
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> header : awsRequest.getHeaders().entrySet()) {
            // header() replaces any value the request already had under the same name, so the
            // signer's values win.
            builder.header(header.getKey(), header.getValue());
        }
        return chain.proceed(builder.build());
    }
}
