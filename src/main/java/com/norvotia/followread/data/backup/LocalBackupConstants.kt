package com.norvotia.followread.data.backup

/** 需要备份的 DataStore Preferences 名称 */
val BACKUP_DATASTORE_PREFERENCE_NAMES: Set<String> = setOf(
    "recent_study",
    "sentence_practice",
    "phrase_practice",
    "segment_illustrations",
    "playback_settings",
    "default_text_mode",
    "asr_settings",
    "theme_settings",
    "imported_baidu",
    "legal_consent",
    "copyright_declaration",
    "ad_privacy_settings",
    "app_update"
)
