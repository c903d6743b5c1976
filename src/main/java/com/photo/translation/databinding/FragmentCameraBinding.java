package com.photo.translation.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cylerex.translate.camera.ControlButton;
import com.photo.translation.R;

/**
 * Written by hand: what view binding generates from fragment_camera.xml.
 */
public final class FragmentCameraBinding {

    @NonNull public final FrameLayout root, previewContainer;
    @NonNull public final ImageView ivPreview, overlay, ivFinish, ivExchange;
    @NonNull public final LinearLayout languageSelector, bottomControl, failToast;
    @NonNull public final TextView tvSourceLanguage, tvTargetLanguage, ivSelectImage, failToastText;
    @NonNull public final ControlButton btnControl;
    @NonNull public final CheckBox torchSelector;
    @NonNull public final ProgressBar progress;

    private FragmentCameraBinding(@NonNull FrameLayout root) {
        this.root = root;
        previewContainer = root.findViewById(R.id.preview_container);
        ivPreview = root.findViewById(R.id.iv_preview);
        overlay = root.findViewById(R.id.overlay);
        ivFinish = root.findViewById(R.id.iv_finish);
        languageSelector = root.findViewById(R.id.language_selector);
        tvSourceLanguage = root.findViewById(R.id.tv_source_language);
        ivExchange = root.findViewById(R.id.iv_exchange);
        tvTargetLanguage = root.findViewById(R.id.tv_target_language);
        bottomControl = root.findViewById(R.id.bottom_control);
        ivSelectImage = root.findViewById(R.id.iv_select_image);
        btnControl = root.findViewById(R.id.btn_control);
        torchSelector = root.findViewById(R.id.torch_selector);
        progress = root.findViewById(R.id.progress);
        failToast = root.findViewById(R.id.fail_toast);
        failToastText = root.findViewById(R.id.fail_toast_text);
    }

    @NonNull
    public static FragmentCameraBinding bind(@NonNull View rootView) {
        return new FragmentCameraBinding((FrameLayout) rootView);
    }
}
