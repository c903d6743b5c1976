/*
 * Runs a camera screen that turns a captured photo, a picked gallery image or an image shared with
 * ACTION_SEND into recognized, translated text drawn as an overlay over the picture. The integer
 * currentStatus moves through the companion's STATE_ values: camera, then translating, then a
 * camera or gallery result that succeeded or failed, then back to camera; enterCameraState,
 * enterTranslateState and enterResultState set the widgets for each phase. The language pair lives
 * in sourceLiveData and targetLiveData, which readLanguage fills from preferences and intent
 * extras and which the picker or the swap button change and save through LocaleUtils. Captures
 * arrive through the CameraSource.Listener callbacks and picked images through onActivityResult or
 * handleIntent; both go to doOcrTranslate, whose OcrViewModel flow ends in onTranslateResult.
 * onViewCreated must run before anything else, because it sets the lateinit binding, mCameraSource
 * and mStyle that every other method reads.
 */
package com.cylerex.translate.camera

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.mlkit.common.MlKitException
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.photo.translation.R
import com.photo.translation.databinding.FragmentCameraBinding
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastActivity
import app.frame.FrameMetadata
import util.Analytics
import util.ClickGuard
import util.LanguageHelper
import util.LanguageItem
import util.LocaleUtils
import util.SupportedLanguages
import camerasource.CameraSource
import camerasource.CameraSourceImpl
import app.translate.LanguageFeatures
import app.translate.OcrViewModel
import app.translate.catchFlow
import app.translate.loadBitmapFlow
import app.translate.onStartFlow
import app.translate.recognizeCatchFlow
import app.translate.recognizeStartFlow
import app.translate.recognizeTranslateFlow
import app.translate.translateFlow
import options.Facing
import options.ImageFormat
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * Keep stops the Android shrinker from removing or renaming this fragment class.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@Keep
class CameraFragment : Fragment(R.layout.fragment_camera), View.OnClickListener, CameraSource.Listener {
    /**
     * Bound in onViewCreated; any method that reaches binding before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentCameraBinding
    /**
     * Holds one of the companion's STATE_ constants and decides what the control button, the back
     * key, the finish button, the picker's submit and the result handlers do.
     */
    private var currentStatus = STATE_CAMERA
    /**
     * Starts as "en" until readLanguage replaces it; the observer added in initView shows its
     * display name.
     */
    private val sourceLiveData = MutableLiveData<String>("en")
    /**
     * Same start value as the source; its observer also calls exchangeState, so every change of
     * target re-checks whether a swap is allowed.
     */
    private val targetLiveData = MutableLiveData<String>("en")
    /**
     * Last successful result, passed to ContrastActivity by the compare button; enterCameraState
     * clears it.
     */
    private var mCompleteResult: CompleteResult? = null

    /**
     * The view model is scoped to this fragment and built by CameraViewModelFactory with the
     * fragment as its argument.
     */
    private val translateViewModel: OcrViewModel by viewModels {
        CameraViewModelFactory(this)
    }

    /**
     * Created in onViewCreated before the preview starts; setTorch calls in enterCameraState and
     * onPause need it set.
     */
    private lateinit var mCameraSource: CameraSource
    /**
     * Read from the "camera_style" intent extra in onViewCreated; an absent or non-Style value
     * gives V3.
     */
    private lateinit var mStyle: CameraActivity.Style
    /**
     * Metadata of the image now being translated; onImageSaved sets it for captures,
     * setImageFromUri clears it for gallery images, and translateImage does nothing while it is
     * null.
     */
    private var mMetadata: FrameMetadata? = null
    /**
     * Torch state the user chose; onImageSaved records it before switching the torch off, and
     * enterCameraState turns it back on.
     */
    private var mPreTorchState = false
    /**
     * When true, going back to the camera state closes the activity instead.
     */
    private var screenShotMode = false
    /**
     * Only an ACTION_SEND intent with a Uri under EXTRA_STREAM starts a translation; any other
     * action, or a send with no stream, leaves the screen in camera state.
     */
    private fun handleIntent() {
        val intent = requireActivity().intent
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                    setImageFromGallery(it)
                }
            }

            else -> {}
        }
    }

    /**
     * Resets every control for live capture. The language colour calls use context ?: return, so
     * with no context the method stops there and the swap button and torch are not restored.
     */
    private fun enterCameraState() {
        if (screenShotMode) {
            this.activity?.finish()
            return
        }
        // Dropping the old result means the compare button cannot open a stale result after the
        // next capture.
        mCompleteResult = null
        currentStatus = STATE_CAMERA
        binding.btnControl.visibility = View.VISIBLE
        binding.btnControl.setState(binding.btnControl.getCameraState())
        binding.btnControl.animation?.cancel()
        binding.btnControl.isClickable = true
        binding.overlay.visibility = View.GONE
        // The previous picture stays up for 500 ms and is then made INVISIBLE; the coroutine runs
        // in the fragment's lifecycleScope, so it is cancelled if the fragment is destroyed first.
        if (binding.ivPreview.visibility != View.GONE) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                binding.ivPreview.visibility = View.INVISIBLE
            }
        }
        // On success enterResultState swaps in a click lambda that opens ContrastActivity and a
        // contrast icon, so the fragment's own listener and the torch drawable are put back here.
        binding.torchSelector.setOnClickListener(this)
        binding.torchSelector.visibility = View.VISIBLE
        binding.ivSelectImage.visibility = View.VISIBLE
        binding.torchSelector.setButtonDrawable(R.drawable.selector_torch)
        hideProgressBar()
        binding.tvSourceLanguage.isClickable = true
        binding.tvTargetLanguage.isClickable = true
        when (mStyle) {
            CameraActivity.Style.V3 -> {
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(
                        context ?: return,
                        R.color.camera_tool_bg
                    )
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(
                        context ?: return,
                        R.color.camera_tool_bg
                    )
                )
            }

            CameraActivity.Style.V4 -> {
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4)
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4)
                )
            }
        }
        // isEnabled is decided by exchangeState; a swap that is not allowed stays dimmed and
        // unclickable.
        if (binding.ivExchange.isEnabled) {
            binding.ivExchange.alpha = 1f
            binding.ivExchange.isClickable = true
        }
        // Turns the torch back on if it was on before the capture, since onImageSaved switches it
        // off.
        mCameraSource.setTorch(mPreTorchState)
    }

    /**
     * Locks the language labels, the selector, the swap button and the control button while
     * recognition runs, and hides the overlay, torch and gallery buttons.
     */
    private fun enterTranslateState() {
        binding.tvSourceLanguage.isClickable = false
        binding.tvTargetLanguage.isClickable = false
        binding.btnControl.startAnimation(binding.btnControl.getTranslatingAnimation())
        binding.btnControl.isClickable = false
        // 102 of 255 is about 40 percent opacity; enterResultState sets it back to 255.
        binding.languageSelector.background?.alpha = 102
        binding.languageSelector.isClickable = false
        when (mStyle) {
            CameraActivity.Style.V3 -> {
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.camera_tool_bg2
                    )
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.camera_tool_bg2
                    )
                )
            }

            CameraActivity.Style.V4 -> {
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.camera_tool_bg2_v4
                    )
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.camera_tool_bg2_v4
                    )
                )
            }
        }
        binding.ivExchange.alpha = 0.5f
        binding.ivExchange.isClickable = false
        binding.overlay.visibility = View.INVISIBLE
        binding.torchSelector.visibility = View.INVISIBLE
        binding.ivSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Unlocks the controls once a result, success or failure, has arrived. It runs after
     * recognitionSuccess or recognitionFailure has already moved currentStatus to a result state.
     */
    private fun enterResultState(isSuccess: Boolean) {
        hideProgressBar()
        binding.tvSourceLanguage.isClickable = true
        binding.tvTargetLanguage.isClickable = true
        binding.btnControl.animation?.cancel()
        binding.btnControl.setState(binding.btnControl.getResultState())
        binding.btnControl.isClickable = true
        binding.btnControl.visibility = View.VISIBLE
        binding.languageSelector.background?.alpha = 255
        binding.languageSelector.isClickable = true
        when (mStyle) {
            CameraActivity.Style.V3 -> {
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(
                        context ?: return,
                        R.color.camera_tool_bg
                    )
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(
                        context ?: return,
                        R.color.camera_tool_bg
                    )
                )
            }

            CameraActivity.Style.V4 -> {
                binding.tvSourceLanguage.setTextColor(
                    ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4)
                )
                binding.tvTargetLanguage.setTextColor(
                    ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4)
                )
            }
        }
        if (binding.ivExchange.isEnabled) {
            binding.ivExchange.alpha = 1f
            binding.ivExchange.isClickable = true
        }
        // After a failure the torch selector keeps the INVISIBLE state set by enterTranslateState,
        // so no compare button appears.
        if (isSuccess) {
            binding.torchSelector.visibility = View.VISIBLE
            binding.torchSelector.setButtonDrawable(R.drawable.ic_contrast)
            binding.torchSelector.setOnClickListener {
                val bundle = Bundle()
                // mCompleteResult is read when the button is tapped, so the activity gets the
                // result held at that moment, wrapped as a Binder so it can travel in the Bundle.
                bundle.putBinder("complete_result", CompleteTransfer(mCompleteResult))
                context?.let {
                    val intent = Intent(it, ContrastActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                    Analytics.track(it, "PT_camera_contrast")
                }
            }
        }
        // The gallery button stays hidden in every result state; only enterCameraState shows it
        // again.
        binding.ivSelectImage.visibility = View.INVISIBLE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView(view: View) {
        // The style chooses the icons and the bottom bar colour; with no context the method
        // returns here, before any listener or observer is set.
        when (mStyle) {
            CameraActivity.Style.V3 -> {
                binding.ivFinish.setImageResource(R.drawable.ic_back2)
                binding.ivExchange.setImageResource(R.mipmap.arrow)
                binding.bottomControl.setBackgroundColor(
                    ContextCompat.getColor(
                        context ?: return,
                        R.color.camera_tool_bg
                    )
                )
            }

            CameraActivity.Style.V4 -> {
                binding.ivFinish.setImageResource(R.drawable.ic_cancel_v4)
                binding.ivExchange.setImageResource(R.mipmap.ic_arrow_v4)
                binding.bottomControl.setBackgroundColor(
                    ContextCompat.getColor(
                        context ?: return,
                        R.color.camera_tool_bg_v4
                    )
                )
            }
        }
        binding.btnControl.setOnClickListener(this)
        binding.btnControl.setStyle(mStyle)
        binding.ivSelectImage.setOnClickListener(this)
        binding.ivExchange.setOnClickListener(this)
        binding.languageSelector.setOnClickListener(this)
        binding.ivFinish.setOnClickListener(this)
        binding.tvSourceLanguage.setOnClickListener(this)
        binding.tvTargetLanguage.setOnClickListener(this)
        // Observers follow the view lifecycle. Locale.forLanguageTag(code).displayLanguage names
        // the language in the device locale, so "fr" shows as "French" on an English device.
        sourceLiveData.observe(viewLifecycleOwner) {
            binding.tvSourceLanguage.text = Locale.forLanguageTag(it).displayLanguage
        }
        targetLiveData.observe(viewLifecycleOwner) {
            binding.tvTargetLanguage.text = Locale.forLanguageTag(it).displayLanguage
            exchangeState()
        }
        // In a success state, pressing the preview hides the translated overlay to show the
        // original image, and lifting the finger shows it again. The listener returns true in
        // every state, so all touches on the preview are consumed.
        binding.ivPreview.setOnTouchListener { _, event ->
            when (currentStatus) {
                STATE_RESULT_FROM_CAMERA_SUCCESS, STATE_RESULT_FROM_GALLERY_SUCCESS -> {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (binding.overlay.visibility != View.GONE) {
                                binding.overlay.visibility = View.GONE
                            }
                        }

                        MotionEvent.ACTION_UP -> {
                            if (binding.overlay.visibility != View.VISIBLE) {
                                binding.overlay.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                else -> {}
            }
            true
        }
    }

    /**
     * Picks the starting pair. Source: saved "key_source_lang" (English by default), reset to
     * English if not in SupportedLanguages.codes, then replaced by the "camera_source_language"
     * extra when LanguageHelper accepts it. Target: device language, then the saved target, then
     * the "camera_target_language" extra when accepted. For example, saved source "de" and extra
     * "ja" that is accepted give source "ja".
     */
    private fun readLanguage(view: View) {
        val sharedPreferences = context?.getSharedPreferences(
            "prefer_camera",
            Context.MODE_PRIVATE
        ) ?: return
        var sourceLang: String
        var targetLang: String

        sourceLang = sharedPreferences.getString(
            "key_source_lang", Locale.ENGLISH.language
        ) ?: Locale.ENGLISH.language
        if (SupportedLanguages.codes.contains(sourceLang).not()) {
            sourceLang = Locale.ENGLISH.language
        }
        // Without the extra, outerSource equals the stored source, so the check below can at most
        // set sourceLang to the value it already has.
        val outerSource = activity?.intent?.getStringExtra("camera_source_language") ?: sourceLang
        Log.d("cjslog", "outside source:" + outerSource)
        if (LanguageHelper.sourceSupport().contains(Regex(outerSource))) {
            sourceLang = outerSource
        } else if (LanguageHelper.sourceSupportExtra().contains(Regex(outerSource))) {
            sourceLang = outerSource
        }

        targetLang = run {
            // Maps the Filipino code "fil" to "tl", the Tagalog code, for the target default.
            if (Locale.getDefault().language == "fil") {
                "tl"
            } else {
                Locale.getDefault().language
            }
        }
        // The saved target is not checked against a supported list, unlike the saved source above.
        targetLang = sharedPreferences.getString(PREFER_KEY_TARGET_LANG, targetLang) ?: targetLang
        val outerTarget = activity?.intent?.getStringExtra("camera_target_language") ?: targetLang
        Log.d("cjslog", "outside target:" + outerTarget)
        if (LanguageHelper.targetSupport.contains(Regex(outerTarget))) {
            targetLang = outerTarget
        }
        sourceLiveData.value = sourceLang
        targetLiveData.value = targetLang
    }

    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val bottomSheetDialog = BottomSheetDialog(requireActivity())
        val bottomSheetView =
            LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        when (mStyle) {
            CameraActivity.Style.V3 -> {
                bottomSheetView.setBackgroundResource(R.drawable.picker_bg)
            }

            CameraActivity.Style.V4 -> {
                bottomSheetView.setBackgroundResource(R.drawable.picker_bg_v4)
            }
        }
        bottomSheetDialog.setContentView(bottomSheetView)
        // Clears the default sheet container's background, so only the style background set on
        // bottomSheetView is shown.
        bottomSheetDialog.window?.findViewById<View>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        val npSourcePicker = bottomSheetView.findViewById<WheelView>(R.id.np_source_picker)
        val npTargetPicker = bottomSheetView.findViewById<WheelView>(R.id.np_target_picker)
        val submit = bottomSheetView.findViewById<View>(R.id.submit_language)

        // With dualSource on, the extra source languages are added to the source wheel; the target
        // wheel always uses targetSupport.
        val supportSourceLanguages = if (LanguageFeatures.dualSource) {
            LocaleUtils.localesOf(LanguageHelper.sourceSupport(), LanguageHelper.sourceSupportExtra())
        } else {
            LocaleUtils.localesOf(LanguageHelper.sourceSupport())
        }
        val sourceCount = supportSourceLanguages.size()
        val sourceLocales = Array(sourceCount) { index ->
            LanguageItem(
                supportSourceLanguages[index].language,
                supportSourceLanguages[index].displayLanguage
            )
        }
        // The loop does not break, so the last matching index wins; with no match the wheel starts
        // at position 0.
        var selectedSourcePosition = 0
        sourceLiveData.value?.let { selectedLang ->
            for (index in 0 until sourceCount) {
                if (sourceLocales[index].code == selectedLang) {
                    selectedSourcePosition = index
                }
            }
        }
        npSourcePicker.setData(sourceLocales.toList())
        npSourcePicker.setSelectedItemPosition(selectedSourcePosition)

        val supportTargetLanguages = LocaleUtils.localesOf(LanguageHelper.targetSupport)
        val targetCount = supportTargetLanguages.size()
        val targetLocales = Array(targetCount) { index ->
            LanguageItem(
                supportTargetLanguages[index].language,
                supportTargetLanguages[index].displayLanguage
            )
        }
        var selectedTargetPosition = 0
        targetLiveData.value?.let { selectedLang ->
            for (index in 0..targetCount) {
                if (supportTargetLanguages[index]?.language == selectedLang) {
                    selectedTargetPosition = index
                    break
                }
            }
        }
        npTargetPicker.setData(targetLocales.toList())
        npTargetPicker.setSelectedItemPosition(selectedTargetPosition)

        // These hold the wheels' current picks; the listeners below update them and submit reads
        // them, so closing the sheet without submit changes nothing.
        var sourceLocale = sourceLocales[npSourcePicker.selectedItemPosition]
        var targetLocale = targetLocales[npTargetPicker.selectedItemPosition]
        npSourcePicker.apply {
            setOnItemSelectedListener {
                sourceLocale = sourceLocales[it]
            }
        }
        npTargetPicker.apply {
            setOnItemSelectedListener {
                targetLocale = targetLocales[it]
            }
        }

        submit.setOnClickListener {
            LocaleUtils.saveLanguage(
                context,
                "key_source_lang",
                sourceLocale.code
            )
            LocaleUtils.saveLanguage(
                context,
                PREFER_KEY_TARGET_LANG,
                targetLocale.code
            )
            sourceLiveData.value = sourceLocale.code
            targetLiveData.value = targetLocale.code
            // Dismissal triggers the dismiss listener below, which shows the selector again and
            // re-applies full screen.
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
            // In the camera state nothing re-runs; the new pair applies to the next capture or
            // pick.
            when (currentStatus) {
                STATE_RESULT_FROM_CAMERA_SUCCESS, STATE_RESULT_FROM_GALLERY_SUCCESS,
                STATE_RESULT_FROM_CAMERA_FAIL, STATE_RESULT_FROM_GALLERY_FAIL -> {
                    // This return leaves the whole click listener, so the analytics event at its
                    // end is skipped, though the new pair has already been saved and shown.
                    if (LocaleUtils.isNetworkAvailable(context).not()) {
                        Snackbar.make(anchorView, R.string.network_unavailable, Snackbar.LENGTH_SHORT)
                            .show()
                        return@setOnClickListener
                    }
                    // Re-translates the bitmap the preview shows now; if the preview has no
                    // drawable, nothing runs and the screen stays in its result state.
                    binding.ivPreview.drawable?.toBitmap()?.let {
                        showProgressBar()
                        enterTranslateState()
                        // Fail states keep their value here; recognitionSuccess later maps a fail
                        // state straight to its success state, and recognitionFailure leaves it
                        // unchanged.
                        when (currentStatus) {
                            STATE_RESULT_FROM_CAMERA_SUCCESS -> {
                                currentStatus = STATE_TRANSLATING_CAMERA
                            }

                            STATE_RESULT_FROM_GALLERY_SUCCESS -> {
                                currentStatus = STATE_TRANSLATING_GALLERY
                            }
                        }
                        val sourceLanguage = sourceLiveData.value
                        val targetLanguage = targetLiveData.value
                        if (null != sourceLanguage && null != targetLanguage) {
                            // A local CompleteResult is used for each run. The mCompleteResult
                            // field is only assigned from the result in onTranslateResult.
                            val completeResult = CompleteResult()
                            // This path uses the recognize flows on the preview bitmap instead of
                            // loadBitmapFlow; work runs on the IO dispatcher and the result
                            // reaches onTranslateResult on the main thread through LiveData bound
                            // to the view lifecycle.
                            flow(translateViewModel.recognizeStartFlow(completeResult))
                                .flatMapConcat(
                                    translateViewModel.recognizeTranslateFlow(
                                        sourceLanguage,
                                        targetLanguage,
                                        it
                                    )
                                )
                                .catch(recognizeCatchFlow())
                                .flowOn(Dispatchers.IO)
                                .asLiveData().observe(viewLifecycleOwner) { result ->
                                    onTranslateResult(result)
                                }
                        }
                    }
                }
            }
            val sourceLang = sourceLiveData.value ?: return@setOnClickListener
            val targetLang = targetLiveData.value ?: return@setOnClickListener
            Analytics.track(
                context,
                "PT_lan_click_success",
                "source_target_language", "${sourceLang}&${targetLang}"
            )
        }
        // The selector hides while the sheet is up so the two do not overlap.
        bottomSheetDialog.setOnShowListener {
            binding.languageSelector.visibility = View.INVISIBLE
        }
        bottomSheetDialog.setOnDismissListener {
            // Skips the restore when the fragment is no longer attached to an activity.
            this.activity ?: return@setOnDismissListener
            binding.languageSelector.visibility = View.VISIBLE
            ImmersionBar.with(this@CameraFragment).fullScreen(true).init()
        }
        npTargetPicker.isVibratorEnable = true
        npSourcePicker.isVibratorEnable = true
        bottomSheetDialog.show()
    }

    /**
     * Swaps the pair and saves both. For example source "en" and target "ja" become source "ja"
     * and target "en"; setting the target then runs exchangeState for the new target. If either
     * value is null nothing changes.
     */
    private fun exchangeLanguage(context: Context) {
        val sourceValue = targetLiveData.value ?: return
        val targetValue = sourceLiveData.value ?: return
        LocaleUtils.saveLanguage(
            context,
            "key_source_lang",
            sourceValue
        )
        LocaleUtils.saveLanguage(
            context,
            PREFER_KEY_TARGET_LANG,
            targetValue
        )
        sourceLiveData.value = sourceValue
        targetLiveData.value = targetValue
    }

    /**
     * Hands the preview container to the camera source together with this fragment, which
     * implements CameraSource.Listener.
     */
    private fun initPreviewView(view: View) {
        val context = requireContext()
        mCameraSource.startPreview(context, binding.previewContainer, this)
    }

    /**
     * The outcome arrives through onPictureTaken or onPictureTakeFailed.
     */
    private fun takePicture(context: Context) {
        mCameraSource.takePicture()
    }

    /**
     * img is a JPEG byte array from a capture or a content Uri from the gallery; Glide decodes it
     * to a Bitmap, shows it in ivPreview, and only then starts translation from onResourceReady.
     */
    private fun doOcrTranslate(img: Any) {
        val builder = Glide.with(requireContext())
            .asBitmap()
            .load(img)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    o: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The failure notice stays for 2 000 ms, then the screen returns to camera
                    // state, which in screenshot mode closes the activity.
                    binding.failToast.visibility = View.VISIBLE
                    binding.failToastText.text = getString(R.string.load_image_fail)
                    binding.failToast.postDelayed({
                        binding.failToast.visibility = View.GONE
                    }, 2_000)
                    enterCameraState()
                    // Returning false lets Glide carry on with its default handling of the
                    // failure.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    binding.ivPreview.visibility = View.VISIBLE
                    // A missing language falls back to "en" so translation can still start.
                    val langSource = sourceLiveData.value ?: "en"
                    val langTarget = targetLiveData.value ?: "en"
                    showProgressBar()
                    // Only filled when no metadata exists yet. A gallery image gets its own bitmap
                    // size, rotation 0, back facing and JPEG; a capture has set the camera frame's.
                    if (mMetadata == null) {
                        mMetadata = FrameMetadata(
                            resource.width,
                            resource.height,
                            0,
                            Facing.BACK,
                            ImageFormat.JPEG
                        )
                    }
                    // mMetadata is set by this point, so translateImage returns a LiveData here;
                    // the observer passes each result to onTranslateResult.
                    translateImage(
                        resource,
                        langSource,
                        langTarget,
                    )?.observe(viewLifecycleOwner) { result ->
                        onTranslateResult(result)
                    }
                    context?.let {
                        Analytics.track(
                            it, "Trans_start_translate", hashMapOf(
                                "language" to "$langSource-$langTarget", "moduleType" to "modulePic"
                            )
                        )
                    }
                    // Returning false lets Glide still place the bitmap into ivPreview.
                    return false
                }
            })
        builder.into(binding.ivPreview)
    }

    /**
     * Metadata is stored before doOcrTranslate so a capture keeps its frame's metadata rather than
     * the gallery default. The torch is then switched off for the result view after its state is
     * saved for enterCameraState.
     */
    private fun onImageSaved(data: ByteArray, metadata: FrameMetadata) {
        mMetadata = metadata
        doOcrTranslate(data)
        mPreTorchState = binding.torchSelector.isChecked
        mCameraSource.setTorch(false)
    }

    /**
     * Shows a fixed "camera unavailable" message; the dialog cannot be cancelled, and its only
     * button closes the activity.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        val listener =
            DialogInterface.OnClickListener { _, _ -> activity?.finish() }
        val builder = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
            .setPositiveButton(android.R.string.ok, listener)
            .setCancelable(false)
        builder.create().show()
    }

    /**
     * Builds the translation pipeline for a decoded bitmap: onStartFlow runs first with the source
     * language and metadata, then loadBitmapFlow, then translateFlow for each value through
     * flatMapConcat. catchFlow handles errors, upstream work runs on the IO dispatcher, and
     * asLiveData runs the flow while it is observed. Returns null when mMetadata is null.
     */
    private fun translateImage(
        bitmap: Bitmap, sourceLanguage: String, targetLanguage: String
    ): LiveData<Result<CompleteResult>>? {
        Log.d("cjslog", "source:$sourceLanguage $targetLanguage")
        val metadata = mMetadata ?: return null
        val completeResult = CompleteResult()
        return flow(translateViewModel.loadBitmapFlow(bitmap, completeResult))
            .flatMapConcat(
                translateViewModel.translateFlow(sourceLanguage, targetLanguage, bitmap)
            )
            .onStart(translateViewModel.onStartFlow(sourceLanguage, metadata))
            .catch(catchFlow())
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }

    /**
     * States are grouped by hundreds: 100 camera, 400 to 403 results (camera or gallery, success
     * or fail), 500 and 501 translating. The request codes tie startActivityForResult to
     * onActivityResult.
     */
    companion object {
        const val STATE_CAMERA = 100
        const val STATE_SELECT_IMAGE = 300
        const val STATE_RESULT_FROM_CAMERA_SUCCESS = 400
        const val STATE_RESULT_FROM_GALLERY_SUCCESS = 401
        const val STATE_RESULT_FROM_CAMERA_FAIL = 402
        const val STATE_RESULT_FROM_GALLERY_FAIL = 403
        const val STATE_TRANSLATING_CAMERA = 500
        const val STATE_TRANSLATING_GALLERY = 501
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200
        /**
         * Preference key for the target language; the source uses the literal "key_source_lang" in
         * each place.
         */
        const val PREFER_KEY_TARGET_LANG = "key_target_lang"
    }

    /**
     * The success or failure handler runs first so currentStatus is already a result state when
     * enterResultState sets up the controls.
     */
    private fun onTranslateResult(result: Result<CompleteResult>) {
        if (result.isSuccess) {
            mCompleteResult = result.getOrNull()
            recognitionSuccess(mCompleteResult?.renderResult)
        } else {
            recognitionFailure(result.exceptionOrNull())
        }
        enterResultState(result.isSuccess)
    }

    /**
     * Only translating states move to a fail state; a retry that starts from a fail state stays in
     * that state.
     */
    private fun recognitionFailure(throwable: Throwable? = null) {
        when (currentStatus) {
            STATE_TRANSLATING_CAMERA -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_FAIL
            }

            STATE_TRANSLATING_GALLERY -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_FAIL
            }
        }
        showTranslateError(throwable)
    }

    /**
     * Maps translating states to their success states (with analytics) and fail states to success
     * states (without), then loads the rendered bitmap into the overlay. Inside the analytics
     * calls, a null language makes the whole method return, so the overlay is not loaded.
     */
    private fun recognitionSuccess(newBitmap: Bitmap?) {
        when (currentStatus) {
            STATE_TRANSLATING_GALLERY -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
                context?.let {
                    Analytics.track(
                        it, "PT_gallery_recognize_success"
                    )
                }
                context?.let {
                    Analytics.track(
                        it,
                        "Trans_translate_success",
                        hashMapOf(
                            "language" to "${sourceLiveData.value
                                ?: return}-${targetLiveData.value
                                ?: return}", "moduleType" to "modulePic"
                        )
                    )
                }
            }

            STATE_TRANSLATING_CAMERA -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
                context?.let {
                    Analytics.track(
                        it, "PT_camera_recognize_success"
                    )
                }
                context?.let {
                    Analytics.track(
                        it,
                        "Trans_translate_success",
                        hashMapOf(
                            "language" to "${sourceLiveData.value
                                ?: return}-${targetLiveData.value
                                ?: return}", "moduleType" to "modulePic"
                        )
                    )
                }
            }

            STATE_RESULT_FROM_GALLERY_FAIL -> {
                currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
            }

            STATE_RESULT_FROM_CAMERA_FAIL -> {
                currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
            }
        }
        context?.let { context ->
            Glide.with(context).load(newBitmap).listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    o: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    o: Any,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // The overlay becomes visible only once Glide has its image, so a failed load
                    // leaves it hidden.
                    binding.overlay.visibility = View.VISIBLE
                    return false
                }
            }).into(binding.overlay)
        }
    }

    private fun showProgressBar() {
        binding.progress.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        binding.progress.visibility = View.GONE
    }

    /**
     * Shows the error message, or an empty text when there is none, for 2 000 ms, then records
     * analytics. In a camera or gallery fail state the event gets an error code: MlKitException
     * gives "timeout", IOException gives "network_problem", anything else gives "recognize_fail".
     * The general failure event follows in any state, with "unknown error" when no message exists.
     */
    private fun showTranslateError(throwable: Throwable?) {
        binding.failToast.visibility = View.VISIBLE
        binding.failToastText.text = throwable?.message.orEmpty()
        binding.failToast.postDelayed({
            binding.failToast.visibility = View.GONE
        }, 2_000)
        context ?: return
        when (currentStatus) {
            STATE_RESULT_FROM_CAMERA_FAIL -> {
                when (throwable) {
                    is MlKitException -> {
                        Analytics.track(
                            context ?: return,
                            "PT_camera_recognize_failure",
                            "errorcode",
                            "timeout"
                        )
                    }
                    is IOException -> {
                        Analytics.track(
                            context ?: return,
                            "PT_camera_recognize_failure",
                            "errorcode",
                            "network_problem"
                        )
                    }
                    else -> {
                        Analytics.track(
                            context ?: return,
                            "PT_camera_recognize_failure",
                            "errorcode",
                            "recognize_fail"
                        )
                    }
                }
            }
            STATE_RESULT_FROM_GALLERY_FAIL -> {
                when (throwable) {
                    is MlKitException -> {
                        Analytics.track(
                            context ?: return,
                            "PT_gallery_recognize_failure",
                            "errorcode",
                            "timeout"
                        )
                    }
                    is IOException -> {
                        Analytics.track(
                            context ?: return,
                            "PT_gallery_recognize_failure",
                            "errorcode",
                            "network_problem"
                        )
                    }
                    else -> {
                        Analytics.track(
                            context ?: return,
                            "PT_gallery_recognize_failure",
                            "errorcode",
                            "recognize_fail"
                        )
                    }
                }
            }
        }
        Analytics.track(
            context ?: return,
            "Trans_translate_failure",
            hashMapOf(
                "language" to "${sourceLiveData.value
                    ?: return}-${targetLiveData.value
                    ?: return}", "moduleType" to "modulePic",
                "errorMessage" to (throwable?.message?:"unknown error")
            )
        )
    }

    /**
     * Same steps as setImageFromGallery, with the same analytics event.
     */
    fun setImageFromShot(uri: Uri) {
        setImageFromUri(uri)
        Analytics.track(context ?: return, "PT_gallery_iden_click")
    }

    fun setImageFromGallery(uri: Uri) {
        setImageFromUri(uri)
        Analytics.track(context ?: return, "PT_gallery_iden_click")
    }

    /**
     * The status is set first so the result is handled as a gallery result. An earlier picture's
     * metadata is dropped, so the image gets its own.
     */
    private fun setImageFromUri(uri: Uri) {
        currentStatus = STATE_TRANSLATING_GALLERY
        mMetadata = null
        enterTranslateState()
        doOcrTranslate(uri)
    }

    /**
     * Swapping is allowed only when the current target is also a source language LanguageHelper
     * accepts; otherwise the button is dimmed to half opacity and disabled, and the camera and
     * result states leave it that way.
     */
    private fun exchangeState() {
        val target = targetLiveData.value ?: return
        val source = sourceLiveData.value ?: return
        binding.ivExchange.isEnabled = LanguageHelper.sourceSupport().contains(target)
        binding.ivExchange.alpha = if (binding.ivExchange.isEnabled) 1f else 0.5f
    }

    /**
     * Set from outside; enterCameraState reads it to close the activity instead of going back to
     * live capture.
     */
    fun setScreenShotMode(mode: Boolean) {
        screenShotMode = mode
    }

    /**
     * Order matters: mStyle must be set before initView, binding before any view access, and
     * mCameraSource before initPreviewView and enterCameraState. initView adds the language
     * observers before readLanguage sets the values, and handleIntent runs last so a shared image
     * starts from a fully set-up screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ImmersionBar.with(this, false).apply {
            hideBar(BarHide.FLAG_HIDE_BAR)
            fullScreen(true)
            init()
        }
        val style = activity?.intent?.getSerializableExtra("camera_style") ?: run {
            CameraActivity.Style.V3
        }
        mStyle = style as? CameraActivity.Style ?: run {
            CameraActivity.Style.V3
        }
        binding = FragmentCameraBinding.bind(view)
        mCameraSource = CameraSourceImpl()
        initPreviewView(view)
        initView(view)
        enterCameraState()
        readLanguage(view)
        handleIntent()
        mCameraSource.setListener(this)
        // Back from a result state returns to the camera; from the camera or a translating state
        // it closes the activity.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    when (currentStatus) {
                        STATE_RESULT_FROM_GALLERY_FAIL,
                        STATE_RESULT_FROM_GALLERY_SUCCESS,
                        STATE_RESULT_FROM_CAMERA_FAIL,
                        STATE_RESULT_FROM_CAMERA_SUCCESS
                        -> {
                            enterCameraState()
                        }
                        else -> {
                            this@CameraFragment.activity?.finish()
                        }
                    }
                }
            },
        )
    }

    /**
     * Public entry that shows the same closing alert as a failed capture.
     */
    fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * Also skipped when the fragment is detached, since onImageSaved uses the binding and
     * requireContext.
     */
    override fun onPictureTaken(data: ByteArray, metadata: FrameMetadata) {
        // also skipped when the fragment has no activity
        if (isDetached || activity?.isDestroyed != false) {
            return
        }
        onImageSaved(data, metadata)
    }

    /**
     * A failed capture shows the alert, whose button closes the activity.
     */
    override fun onPictureTakeFailed(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    override fun onStatusChange(state: Int) {
        // Keeps the torch checkbox in step with the state the camera source reports; any other
        // value is ignored.
        when (state) {
            // torch switched on
            0 -> {
                binding.torchSelector.isChecked = true
            }
            // torch switched off
            1 -> {
                binding.torchSelector.isChecked = false
            }
        }
    }

    /**
     * The buttons go through ClickGuard to drop repeated taps, except the torch. Capture and
     * gallery pick also need a network connection and show a Snackbar without one.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_control -> {
                if (ClickGuard.isFastClick(v)) {
                    return
                }
                if (LocaleUtils.isNetworkAvailable(v.context).not()) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                // Only the camera state starts a capture and only result states go back to the
                // camera; taps in translating states do nothing.
                when (currentStatus) {
                    STATE_CAMERA -> {
                        currentStatus = STATE_TRANSLATING_CAMERA
                        enterTranslateState()
                        takePicture(v.context)
                        context?.let {
                            Analytics.track(
                                it, "PT_camera_click"
                            )
                        }
                    }
                    STATE_RESULT_FROM_CAMERA_FAIL, STATE_RESULT_FROM_CAMERA_SUCCESS,
                    STATE_RESULT_FROM_GALLERY_FAIL, STATE_RESULT_FROM_GALLERY_SUCCESS,
                    -> {
                        enterCameraState()
                        context?.let {
                            Analytics.track(
                                it, "PT_camera_refresh"
                            )
                        }
                    }
                }
            }
            R.id.iv_select_image -> {
                if (ClickGuard.isFastClick(v)) {
                    return
                }
                if (LocaleUtils.isNetworkAvailable(v.context).not()) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                // Without an app that handles ACTION_PICK for images, a 2 000 ms notice appears
                // instead.
                try {
                    Intent(Intent.ACTION_PICK).apply {
                        type = "image/*"
                    }.also {
                        startActivityForResult(it, REQUEST_CODE_SELECT_IMAGE)
                    }
                    context?.let {
                        Analytics.track(
                            it, "PT_gallery_click"
                        )
                    }
                } catch (e: ActivityNotFoundException) {
                    binding.failToast.visibility = View.VISIBLE
                    binding.failToastText.text = context?.getString(R.string.gallery_not_found)
                    binding.failToast.postDelayed({
                        binding.failToast.visibility = View.GONE
                    }, 2_000)
                    return
                }
            }
            R.id.torch_selector -> {
                // A CompoundButton has already toggled when its click listener runs, so isChecked
                // is the new state; a non-Checkable view gives null, which is treated as off.
                val isOn = (v as? Checkable)?.isChecked
                mCameraSource.setTorch(isOn == true)
                mPreTorchState = (isOn == true)
                context?.let {
                    Analytics.track(
                        it, "PT_flash_click"
                    )
                }
            }
            R.id.iv_finish -> {
                if (ClickGuard.isFastClick(v)) {
                    return
                }
                // V3's finish button acts like back in result states; V4's always closes the
                // activity.
                when (mStyle) {
                    CameraActivity.Style.V3 -> {
                        when (currentStatus) {
                            STATE_RESULT_FROM_CAMERA_FAIL, STATE_RESULT_FROM_CAMERA_SUCCESS,
                            STATE_RESULT_FROM_GALLERY_FAIL, STATE_RESULT_FROM_GALLERY_SUCCESS,
                            -> {
                                enterCameraState()
                            }
                            else -> {
                                context ?: return
                                Analytics.track(context ?: return, "PT_exit")
                                activity?.finish()
                            }
                        }
                    }
                    CameraActivity.Style.V4 -> {
                        context ?: return
                        Analytics.track(context ?: return, "PT_exit")
                        activity?.finish()
                    }
                }
            }
            // The picker opens first; analytics type "1" is sent from the camera state, "5" after
            // a camera success and "3" after a gallery success, and nothing in other states.
            R.id.tv_source_language, R.id.tv_target_language, R.id.language_selector -> {
                if (ClickGuard.isFastClick(v)) {
                    return
                }
                languagePicker(v.context, v)
                context ?: return
                when (currentStatus) {
                    STATE_CAMERA -> {
                        Analytics.track(context ?: return, "PT_lan_click", "type", "1")
                    }
                    STATE_RESULT_FROM_CAMERA_SUCCESS -> {
                        Analytics.track(context ?: return, "PT_lan_click", "type", "5")
                    }
                    STATE_RESULT_FROM_GALLERY_SUCCESS -> {
                        Analytics.track(context ?: return, "PT_lan_click", "type", "3")
                    }
                }
            }
            R.id.iv_exchange -> {
                if (ClickGuard.isFastClick(v)) {
                    return
                }
                exchangeLanguage(v.context)
                context?.let {
                    Analytics.track(
                        it, "PT_lan_click_switch"
                    )
                }
            }
        }
    }

    /**
     * Turns the torch off while paused without changing mPreTorchState, so the next
     * enterCameraState turns it back on if the user had it on.
     */
    override fun onPause() {
        super.onPause()
        mCameraSource.setTorch(false)
    }

    /**
     * resultCode is not checked; a missing Intent or extra does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Language results are only saved; the shown pair does not change, as readLanguage
            // runs only from onViewCreated.
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> {
                val sourceLanguage = data?.getStringExtra("languageTag") ?: return
                LocaleUtils.saveLanguage(
                    context ?: return,
                    "key_source_lang",
                    sourceLanguage
                )
            }
            REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                val targetLanguage = data?.getStringExtra("languageTag") ?: return
                LocaleUtils.saveLanguage(
                    context ?: return,
                    PREFER_KEY_TARGET_LANG,
                    targetLanguage
                )
            }
            // A picked image's Uri starts a gallery translation exactly as a shared image does.
            REQUEST_CODE_SELECT_IMAGE -> {
                data?.data?.let {
                    setImageFromGallery(it)
                }
            }
        }
    }
}
