package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Consent Mode 정책 동의 상태
 *
 * 사용자가 선택한 각 항목의 동의 상태를 나타냅니다.
 * - ad_user_data: 사용자 데이터 광고 수집
 * - ad_personalization: 맞춤 광고 개인정보 사용
 * - ad_storage: 광고 관련 쿠키 저장
 * - analytics_storage: 분석 관련 쿠키 저장
 *
 * @param analyticsStorageGranted 분석 관련 쿠키 저장 동의 여부
 * @param adStorageGranted 광고 쿠키 저장 동의 여부
 * @param adUserDataGranted 사용자 데이터 광고 수집 동의 여부
 * @param adPersonalizationGranted 맞춤 광고 개인정보 사용 동의 여부
 */
@Serializable
data class ConsentModeStatus(
    val analyticsStorageGranted: Boolean,
    val adStorageGranted: Boolean,
    val adUserDataGranted: Boolean,
    val adPersonalizationGranted: Boolean
)
