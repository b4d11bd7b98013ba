/*
 * Builds the API service from three pieces. An OkHttp client adds auth and platform headers to
 * every request. A Moshi instance has FieldJsonNamesFactory ahead of the Kotlin reflection
 * adapter. Retrofit's base URL passes through Server.url, so the tester.server property can
 * redirect it.
 */
package io.test.android.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.test.android.api.service.BaseApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.lang.reflect.Type

object RetrofitFactory {
    private const val BASE_URL = "https://api.tester-service.example/"

    fun create(apiToken: String?): BaseApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // With a null token, requests go out without an Authorization header.
                if (apiToken != null) {
                    request.header("Authorization", "token $apiToken")
                }
                request.header("X-PLATFORM", "android")
                request.header("X-APP-VERSION", "4.5.4")
                chain.proceed(request.build())
            }
            .build()

        // Moshi consults factories in the order they are added. FieldJsonNamesFactory must
        // therefore come before KotlinJsonAdapterFactory, so that its nextAdapter call finds the
        // Kotlin adapter to wrap.
        val moshi = Moshi.Builder()
            .add(FieldJsonNamesFactory)
            .add(KotlinJsonAdapterFactory())
            .build()

        return Retrofit.Builder()
            .baseUrl(Server.url(BASE_URL))
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(BaseApiService::class.java)
    }
}

/**
 * Most models name their JSON keys with `@field:Json`, which KotlinJsonAdapterFactory does not read (it reads the
 * property's and the constructor parameter's annotations). For a Kotlin class with such fields this factory renames
 * the keys around the Kotlin adapter: JSON name -> property name when reading, back when writing.
 */
private object FieldJsonNamesFactory : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Requests that carry qualifier annotations are left to the other factories.
        if (annotations.isNotEmpty()) return null
        val rawType = Types.getRawType(type)
        // Metadata marks a Kotlin class, so Java classes fall through to the other factories.
        if (!rawType.isAnnotationPresent(Metadata::class.java)) return null

        // property name -> JSON name
        val jsonNames = rawType.declaredFields
            .mapNotNull { field -> field.getAnnotation(Json::class.java)?.let { field.name to it.name } }
            .filter { (property, json) -> property != json }
            .toMap()
        // When every @field:Json name equals its property name, no wrapper is needed.
        if (jsonNames.isEmpty()) return null
        val propertyNames = jsonNames.entries.associate { (property, json) -> json to property }

        val delegate = moshi.nextAdapter<Any>(this, type, annotations)
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? {
                // The whole value is read first so the keys can be renamed before the delegate
                // sees them. For example, with @field:Json(name = "user_id") on userId,
                // {"user_id": 5} reaches the delegate as {"userId": 5}. Non-object values go to
                // the delegate unchanged.
                val value = reader.readJsonValue()
                val map = value as? Map<*, *> ?: return delegate.fromJsonValue(value)
                return delegate.fromJsonValue(map.mapKeys { (key, _) -> propertyNames[key] ?: key })
            }

            override fun toJson(writer: JsonWriter, value: Any?) {
                val json = delegate.toJsonValue(value)
                val map = json as? Map<*, *>
                writer.jsonValue(map?.mapKeys { (key, _) -> jsonNames[key] ?: key } ?: json)
            }
        }
    }
}
