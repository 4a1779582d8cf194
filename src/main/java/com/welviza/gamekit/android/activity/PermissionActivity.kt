/*
 * Asks the user for a list of runtime permissions one at a time and reports the result through a
 * promise held in the companion object. startSelf stores the promise and launches the activity
 * with the keys, the optional per-key texts and the guide flag as extras. If every key is already
 * granted, onCreate resolves the promise and finishes at once. Otherwise it shows an explanation
 * dialog, then walks the keys through one launcher whose callback moves to the next key after each
 * grant. A denial either rejects or offers the system settings page, and onResume re-checks the
 * keys when the user comes back. Each settle step first checks that the promise is still PENDING,
 * so a promise that is already settled is left alone.
 */
package com.welviza.gamekit.android.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.ThemeUtil
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

class PermissionActivity() : GameKitBaseActivity() {

    /**
     * Registered in onCreate and reused for every key, so each result arrives in the same
     * callback.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Read from the intent extras; contents is matched to permissionKeys by index.
     */
    private var permissionKeys: Array<String>? = null
    private var contents: Array<String>? = null

    /**
     * Kept equal to permissionKeys[currentPermissionNumber]; it is set together with the index at
     * the start and on each grant.
     */
    private var currentPermissionKey = ""
    private var currentPermissionNumber = 0
    /**
     * Set only when the user is sent to the system settings. It is reset in onCreate so the first
     * onResume after creation does nothing.
     */
    private var isResumeCheck: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isResumeCheck = false
        permissionKeys = intent.getStringArrayExtra(PERMISSION_KEYS)
        contents = intent.getStringArrayExtra(PERMISSION_CONTENTS)

        // Covers an intent that reaches this activity without the keys extra. startSelf itself
        // never launches with an empty array.
        if (permissionKeys.isNullOrEmpty()) {
            if (isPromiseInitialized) {
                if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise?.reject(Throwable("permissionKeys is null"))
                }
            }
            finish()
            return
        }

        currentPermissionKey = permissionKeys!!.first()
        currentPermissionNumber = 0

        // Registration happens in onCreate because AndroidX requires result launchers to be
        // registered before the activity is started.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    permissionKeys?.let {
                        // With keys [CAMERA, RECORD_AUDIO], the first grant sets the index to 1
                        // and launches RECORD_AUDIO. The second grant makes it 2, which is not
                        // below the size 2, so the promise resolves.
                        currentPermissionNumber += 1
                        if (currentPermissionNumber < it.size) {
                            currentPermissionKey = it[currentPermissionNumber]
                            // 繼續下一個permissionKey權限
                            requestPermissionLauncher?.launch(currentPermissionKey)
                        } else {
                            if (isPromiseInitialized) {
                                if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                                    activityPromise?.resolve(Unit)
                                }
                            }
                            // 全部處理完，關閉程序
                            finish()
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // After a denial, a false rationale means the system will not show its
                        // prompt again, for example after "don't ask again". Only then can the
                        // settings page help, so the guide dialog is offered in that case alone.
                        if (!shouldShowRequestPermissionRationale(currentPermissionKey)) {
                            // The flag defaults to true when the extra is missing.
                            if (intent.getBooleanExtra(PERMISSION_GUIDE, true)) {
                                showDialog(title = getString(R.string.gamekit_permission_notice),
                                    content = handleText(
                                        getPermissionName(currentPermissionKey),
                                        getString(R.string.gamekit_permission_description)
                                    ),
                                    left = getString(R.string.gamekit_function_exit),
                                    right = getString(R.string.gamekit_permission_auth),
                                    onNegativeClick = {
                                        // 顯示 Dialog告知拒絕 Permission 後的功能不可使用
                                        GAAnalytics.INSTANCE.logEvent("Dialog_permission_tips_informed")
                                        it.dismiss()
                                        if (isPromiseInitialized) {
                                            if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                                                activityPromise?.reject(Throwable())
                                            }
                                        }
                                        finish()
                                    },
                                    onPositiveClick = { dialog ->
                                        // 跳轉原生介面 手動設置權限
                                        GAAnalytics.INSTANCE.logEvent("Dialog_permission_tips_toAuthorize")
                                        dialog.dismiss()
                                        isResumeCheck = true
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                            // The package: URI opens this app's own details page
                                            // in settings.
                                            data = Uri.parse("package:" + packageName)
                                            startActivity(this)
                                        }
                                    })
                                GAAnalytics.INSTANCE.logEvent("Dialog_permission_tips")
                            } else {
                                if (isPromiseInitialized) {
                                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                                        activityPromise?.reject(Throwable())
                                    }
                                }
                                finish()
                            }
                        } else {
                            // 被打槍需求權限
                            if (isPromiseInitialized) {
                                if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                                    activityPromise?.reject(Throwable())
                                }
                            }
                            finish()
                        }
                    }
                }
            }
        // 檢查是否已得到權限，如有得到權限則不用顯示 Dialog
        if (checkPermissions()) {
            if (isPromiseInitialized) {
                if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                    activityPromise?.resolve(Unit)
                }
            }
            finish()
        } else {
            // A single key gets a title naming that permission; several keys share a generic
            // title.
            showDialog(title = if (permissionKeys?.size == 1) {
                handleText(getPermissionName(currentPermissionKey),
                    getString(R.string.gamekit_permission_instructions))
            } else {
                getString(R.string.gamekit_permission_instructions_android)
            },
                content = getPermissionInstruction(),
                left = getString(R.string.gamekit_cancel),
                right = getString(R.string.gamekit_permission_confirm),
                onNegativeClick = {
                    it.dismiss()
                    if (isPromiseInitialized) {
                        if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                            activityPromise?.reject(Throwable())
                        }
                    }
                    finish()
                },
                onPositiveClick = {
                    it.dismiss()
                    // 開始詢問 Permission
                    requestPermissionLauncher?.launch(currentPermissionKey)
                })
            GAAnalytics.INSTANCE.logEvent("Dialog_get_permissions")
        }
    }

    override fun onResume() {
        super.onResume()
        // Every key is re-checked, not only the current one. With keys [CAMERA, RECORD_AUDIO],
        // granting only CAMERA in settings still rejects.
        if (isResumeCheck) {
            // 再次確認 permission 是否已取得
            if (checkPermissions()) {
                if (isPromiseInitialized) {
                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.resolve(Unit)
                    }
                }
            } else {
                if (isPromiseInitialized) {
                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.reject(Throwable())
                    }
                }
            }
            finish()
        }
    }

    private fun showDialog(
        title: String,
        content: String,
        left: String,
        right: String,
        onNegativeClick: (dialog: AlertDialog) -> Unit,
        onPositiveClick: (dialog: AlertDialog) -> Unit
    ) {

        // The dialog is not cancelable and ignores outside touches, so only the two buttons close
        // it.
        val builder = AlertDialog.Builder(this).apply {
            setCancelable(false)
        }

        // The dialog is created before the view is inflated so the button listeners can capture it
        // and hand it to the callbacks.
        val dialog: AlertDialog = builder.create()

        val layoutInflater = LayoutInflater.from(this)
        val permissionView = layoutInflater.inflate(R.layout.gamekit_permission, null, false)
        with(permissionView) {
            findViewById<TextView>(R.id.gamekit_permission_title).apply {
                text = title
            }
            findViewById<TextView>(R.id.gamekit_permission_content).apply {
                text = content
            }
            findViewById<AppCompatButton>(R.id.gamekit_permission_cancel).apply {
                text = left
                setOnClickListener {
                    onNegativeClick.invoke(dialog)
                }
            }
            findViewById<AppCompatButton>(R.id.gamekit_permission_agree).apply {
                text = right
                setOnClickListener {
                    onPositiveClick.invoke(dialog)
                }
            }

            ThemeUtil.refreshAllView(this)
        }

        dialog.apply {
            // The transparent background leaves only the inflated layout visible.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            // The zero spacing lets the custom view fill the dialog without inner padding.
            setView(permissionView, 0, 0, 0, 0)
            setCanceledOnTouchOutside(false)
        }
        dialog.show()
    }

    // Dialog 文案處理，替换 $mark$ 為 Permission 名稱
    private fun handleText(permission: String, content: String): String {
        // Every literal $mark$ placeholder is replaced; the backslashes stop Kotlin from treating
        // it as a template. An unknown permission has an empty name, so the placeholder simply
        // disappears.
        return content.replace("\$mark\$", permission)
    }

    // 取得Permission 名稱
    private fun getPermissionName(permissionKey: String): String {
        // Only five permissions have display names; any other key yields an empty string.
        return when (permissionKey) {
            Manifest.permission.READ_EXTERNAL_STORAGE -> getString(R.string.gamekit_permission_read_external)
            Manifest.permission.CAPTURE_AUDIO_OUTPUT -> {
                getString(R.string.gamekit_permission_capture_audio)
            }
            Manifest.permission.CAMERA -> getString(R.string.gamekit_permission_camera)
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                getString(R.string.gamekit_permission_wirte_external)
            }
            Manifest.permission.RECORD_AUDIO -> getString(R.string.gamekit_permission_record_audio)
            else -> {
                ""
            }
        }
    }

    // 獲取權限說明
    private fun getPermissionInstruction(): String {
        var instruction = ""
        // Produces one newline-terminated line per key. The caller's text at the same index wins
        // if it is non-empty. Otherwise the built-in text for a known key is used, and any unknown
        // keys share a single generic line. For keys [CAMERA, A, B] and contents ["Take photos"],
        // the result is "Take photos\n" plus the generic line once. When contents is null, the
        // result is empty.
        permissionKeys?.forEachIndexed { index, permissionKey ->
            if (contents != null) {
                if (index < contents!!.size &&
                    contents!![index].isNotEmpty()) {
                    instruction += "${contents!![index]}\n"
                } else {
                    val line = when (permissionKey) {
                        Manifest.permission.READ_EXTERNAL_STORAGE -> {
                            getString(R.string.gamekit_permission_read_external_instructions)
                        }
                        Manifest.permission.CAPTURE_AUDIO_OUTPUT -> {
                            getString(R.string.gamekit_permission_capture_audio_instructions)
                        }
                        Manifest.permission.CAMERA -> {
                            getString(R.string.gamekit_permission_camera_instructions)
                        }
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                            getString(R.string.gamekit_permission_wirte_external_instructions)
                        }
                        Manifest.permission.RECORD_AUDIO -> {
                            getString(R.string.gamekit_permission_record_audio_instructions)
                        }
                        else -> {
                            null
                        }
                    }
                    if (line != null) {
                        instruction += "$line\n"
                    } else {
                        // The contains check keeps the generic line from repeating when several
                        // unknown keys fall through.
                        if (instruction.contains(getString(R.string.gamekit_permission_other_instructions)).not()) {
                            instruction += "${getString(R.string.gamekit_permission_other_instructions)}\n"
                        }
                    }
                }
            }
        }
        return instruction
    }

    private fun checkPermissions(): Boolean {
        // Returns false at the first denied key. A null array counts as all granted.
        permissionKeys?.forEach {
            if (ContextCompat.checkSelfPermission(this,
                    it) == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * A single shared slot, so a second startSelf replaces the reference and this activity
         * stops settling the earlier promise. Nothing clears the slot, so isPromiseInitialized
         * stays true after the first call.
         */
        private var activityPromise: Promise<Unit>? = null

        val isPromiseInitialized: Boolean
            get() = activityPromise != null

        /**
         * These are the intent extra names shared by startSelf and onCreate.
         */
        const val PERMISSION_KEYS = "permission_key"
        const val PERMISSION_CONTENTS = "permission_content"
        const val PERMISSION_GUIDE = "permission_guide"

        /**
         * An empty key array returns an already rejected promise without starting the activity.
         * Otherwise the promise is stored before the launch, so it is in place when onCreate runs.
         */
        fun startSelf(
            activity: Activity,
            permissionKeys: Array<String>,
            contents: Array<String> = emptyArray(),
            isGuide: Boolean = true,
        ): PromiseInterface<Unit> {
            if (permissionKeys.isEmpty()) {
                return Promise.rejectedPromise(Throwable("permissionKeys is null"))
            }
            val promise = Promise<Unit>()
            activityPromise = promise
            Intent(activity, PermissionActivity::class.java).apply {
                putExtra(PERMISSION_KEYS, permissionKeys)
                putExtra(PERMISSION_CONTENTS, contents)
                putExtra(PERMISSION_GUIDE, isGuide)
                activity.startActivity(this)
            }
            return promise
        }
    }
}
