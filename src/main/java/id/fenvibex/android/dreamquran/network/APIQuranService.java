/*
 * Retrofit service whose methods take the full request URL per call through @Url, so no base path
 * is fixed here. Each call returns an RxJava Observable of the raw Response, letting callers
 * inspect the status code.
 */
package id.fenvibex.android.dreamquran.network;

import id.fenvibex.android.dreamquran.common.ApplicationConstants;
import id.fenvibex.android.dreamquran.entity.User;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIQuranService {
    String domain = ApplicationConstants.BLOCK_AYAH_SERVER;
    @GET
    Observable<Response<String>> interstitial(@Url String url);
    @GET
    Observable<Response<ResponseBody>> findTranslate(@Url String url);
    @POST
    Observable<Response<String>> register(@Url String url, @Body User user);
}
