package com.welviza.gamekit.entities

/**
 * @property backgroundColor 나머지 배경색
 * @property contentBackgroundColor 컨텐츠 view 배경색(drop 아이템 들어가는 view 영역)
 * @property highlightBackgroundColor 하이라이트 배경색
 * @property titleColor 장르색
 * @property littleTitleColor SCORE, HIGHSCORE 리틀 title 색
 * @property highlightLittleTitleColor 하이라이트 여부에따른 리틀 title 변경색
 * @property descriptionTitleColor WAITING, 페이지 지정 텍스트 색
 * @property textButtonTitleColor FILL, EXIT 텍스트 색
 * @property textFieldBorderColor  nickname 채우기 텍스트 필드 boarder 색
 * @property focusTextFieldBorderColor  포커스 nickname 채우기 텍스트 필드 boarder 색
 * @property buttonBackgroundColor FILL, EXIT 버튼 백그라운드 색
 * @property buttonHighlightBackgroundColor FILL, EXIT 버튼 하이라이트 배경색
 * @property splitLineBackgroundColor 구분선 배경색
 */
open class Color(
    val littleTitleColor: String,
    val highlightLittleTitleColor: String,
    val descriptionTitleColor: String,
    val textFieldBorderColor: String,
    val focusTextFieldBorderColor: String,
    val splitLineBackgroundColor: String
) {

    /**
     * These default to "" rather than null, so subclasses may override only the colors they use.
     */
    open var backgroundColor = ""
    open var contentBackgroundColor = ""
    open var highlightBackgroundColor = ""
    open var textButtonTitleColor     = ""
    open var titleColor               = ""
    open var buttonBackgroundColor    = ""

    // High light
    open var buttonHighlightBackgroundColor = ""

    /**
     * Returns null for null or "", and any other string unchanged, so an unset "" property reads
     * as null. Whitespace-only input such as " " is returned as is.
     */
    fun trimBlank(string: String?): String? {
        if (string.isNullOrEmpty()) {
            return null
        }
        return string
    }

}
