/*
 * Holds the request and response shapes for the user API: the attribution ids sent up, and the
 * user with its device ids received back.
 */
package com.lantatra.removebg.data.remote.model.response.user

import unnamed.UserEntity

data class UpdateUserAttributionsRequest(
    val oneSignalPlayerId: String?,
    val advertisingId: String?,
    val appsFlyerUserId: String?,
    val afParameters: String?,
    val firebaseAppInstanceId: String?
)

data class UserDeviceResponse(
    val oneSignalPlayerId: String?,
    val advertiserId: String?,
    val firebaseAppInstanceId: String?,
    val appsFlyerUserId: String?,
    val afParameters: String?
)

data class UserResponse(val id: String, val isPremium: Boolean)

data class UserDetailResponse(val user: UserResponse, val device: UserDeviceResponse) {
    /**
     * Keeps only the id and premium flag; the device block is dropped.
     */
    fun toUserEntity() = UserEntity(user.id, user.isPremium)
}
