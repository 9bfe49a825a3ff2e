/*
 * Declares Retrofit suspend calls that create, list, update and delete guarantors under
 * users/guarantors, and mark one as primary. Each call sends the given token string unchanged as
 * the Authorization header. Each returns a Retrofit Response, so an error status does not throw
 * and the caller must check the status and body.
 */
package unnamed

import com.example.okoamkenya.model.loans.review.GenericResponse
import com.example.okoamkenya.model.users.guarantors.CreateGuarantorRequest
import com.example.okoamkenya.model.users.guarantors.GetGuarantorsResponse
import com.example.okoamkenya.model.users.guarantors.GuarantorResponse
import com.example.okoamkenya.model.users.guarantors.UpdateGuarantorRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface GuarantorApiService {

    @POST("users/guarantors")
    suspend fun createGuarantor(
        @Header("Authorization") token: String,
        @Body request: CreateGuarantorRequest
    ): Response<GuarantorResponse>

    @GET("users/guarantors")
    suspend fun getGuarantors(
        @Header("Authorization") token: String
    ): Response<GetGuarantorsResponse>

    @PUT("users/guarantors/{id}")
    suspend fun updateGuarantor(
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Body request: UpdateGuarantorRequest
    ): Response<GuarantorResponse>

    /**
     * Unlike the other calls that target one guarantor, this returns a GenericResponse instead of
     * the guarantor.
     */
    @DELETE("users/guarantors/{id}")
    suspend fun deleteGuarantor(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<GenericResponse>

    /**
     * Sends no body, so the guarantor is chosen only by the id in the path.
     */
    @PUT("users/guarantors/{id}/primary")
    suspend fun setPrimary(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<GuarantorResponse>

}
