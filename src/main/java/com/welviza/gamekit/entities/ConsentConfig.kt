package com.welviza.gamekit.entities

/**
 * Consent SDK 초기화 설정
 *
 * @param cmpId CMP(Consent Management Platform) ID
 * @param codeId Consent 코드 ID
 * @param serverDomain Consent 서버 도메인
 * @param appName 앱 이름
 * @param language 언어 설정
 */
data class ConsentConfig(
    val cmpId: String,
    val codeId: String,
    val serverDomain: String,
    val appName: String,
    val language: String? = null
)
