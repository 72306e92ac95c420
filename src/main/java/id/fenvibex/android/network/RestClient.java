package id.fenvibex.android.network;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RestClient {

    /**
     * A Retrofit implementation of the service interface, based at the interface's static
     * "domain" field. Plain strings and Gson bodies; calls run asynchronously off the caller's
     * thread.
     */
    public static <T> T raw(Class<T> service) {
        String domain;
        try {
            domain = (String) service.getField("domain").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(service.getName() + " has no domain field", e);
        }
        return new Retrofit.Builder()
                .baseUrl(domain)
                .client(new OkHttpClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build()
                .create(service);
    }
}
