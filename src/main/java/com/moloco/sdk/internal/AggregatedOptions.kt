/*
 * Builds the ad renderer settings (AggregatedOptions) for banner and fullscreen ads out of a
 * Player description, which gives placement, size, colours and timing for each on-screen control.
 * Callers either take the built-in default Player or pass their own, and the code turns it into
 * VAST video options plus one WebView options object. Each control becomes a Composable lambda
 * that sizes itself in dp, maps the two alignment enums to a Compose Alignment, and uses white
 * backgrounds and a 30 dp size where the Player leaves a value null. Banner variants render no
 * close button, call-to-action or progress bar, and rewarded fullscreen disables skipping.
 */
package com.moloco.sdk.internal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.moloco.sdk.R
import com.moloco.sdk.internal.ortb.model.AutoStore
import com.moloco.sdk.internal.ortb.model.HorizontalAlignment
import com.moloco.sdk.internal.ortb.model.Mute
import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.internal.ortb.model.ProgressBar
import com.moloco.sdk.internal.ortb.model.SkipClose
import com.moloco.sdk.internal.ortb.model.VerticalAlignment
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdWebViewOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.adCloseAfterCountdownIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdCloseCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.defaultAdWebViewRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.adSkipAfterCountdownIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultAdSkipCountdownButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultProgressBar
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultReplayButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultVastRenderer

/**
 * Built lazily, so the block runs on first access, after the file's other properties such as
 * DefaultForegroundColor are set. It gives a 5 second close and skip delay with 30-unit controls,
 * mute starting unmuted at the top start, no replay or call-to-action (so those lambdas draw
 * nothing), and auto store turned off.
 */
private val defaultPlayerExt: Player by lazy {
    // The same close button settings are used for both the close and the skip button.
    val closeButtonPlayerExt = SkipClose(
        delaySeconds = 5u,
        padding = 10u,
        controlSize = DefaultControlSizeRaw.toUInt(),
        horizontalAlignment = HorizontalAlignment.End,
        verticalAlignment = VerticalAlignment.Top,
        foregroundColor = DefaultForegroundColor,
    )
    // Zero padding keeps the bar flush with the bottom edge; it is drawn only for fullscreen ads.
    val progressBar = ProgressBar(
        padding = 0u,
        horizontalAlignment = HorizontalAlignment.Center,
        verticalAlignment = VerticalAlignment.Bottom,
        foregroundColor = DefaultForegroundColor,
    )
    // Close and skip share one SkipClose instance, so changing closeButtonPlayerExt moves both
    // buttons together.
    Player(
        close = closeButtonPlayerExt,
        skip = closeButtonPlayerExt,
        progressBar = progressBar,
        mute = Mute(
            mute = false,
            padding = 10u,
            horizontalAlignment = HorizontalAlignment.Start,
            verticalAlignment = VerticalAlignment.Top,
            foregroundColor = DefaultForegroundColor,
        ),
        replay = null,
        cta = null,
        isAllAreaClickable = true,
        autoStore = AutoStore(false),
    )
}

/**
 * Start and Left are treated alike, as are End and Right; for example Bottom with Right gives
 * BottomEnd. Any pair not matched by a branch falls back to TopStart rather than failing.
 */
private fun toAlignment(
    horizontalAlignment: HorizontalAlignment,
    verticalAlignment: VerticalAlignment,
) = if (verticalAlignment == VerticalAlignment.Top && (horizontalAlignment == HorizontalAlignment.Start || horizontalAlignment == HorizontalAlignment.Left)) {
    Alignment.TopStart
} else if (verticalAlignment == VerticalAlignment.Top && (horizontalAlignment == HorizontalAlignment.Center)) {
    Alignment.TopCenter
} else if (verticalAlignment == VerticalAlignment.Top && (horizontalAlignment == HorizontalAlignment.End || horizontalAlignment == HorizontalAlignment.Right)) {
    Alignment.TopEnd
} else if (verticalAlignment == VerticalAlignment.Center && (horizontalAlignment == HorizontalAlignment.Start || horizontalAlignment == HorizontalAlignment.Left)) {
    Alignment.CenterStart
} else if (verticalAlignment == VerticalAlignment.Center && (horizontalAlignment == HorizontalAlignment.Center)) {
    Alignment.Center
} else if (verticalAlignment == VerticalAlignment.Center && (horizontalAlignment == HorizontalAlignment.End || horizontalAlignment == HorizontalAlignment.Right)) {
    Alignment.CenterEnd
} else if (verticalAlignment == VerticalAlignment.Bottom && (horizontalAlignment == HorizontalAlignment.Start || horizontalAlignment == HorizontalAlignment.Left)) {
    Alignment.BottomStart
} else if (verticalAlignment == VerticalAlignment.Bottom && (horizontalAlignment == HorizontalAlignment.Center)) {
    Alignment.BottomCenter
} else if (verticalAlignment == VerticalAlignment.Bottom && (horizontalAlignment == HorizontalAlignment.End || horizontalAlignment == HorizontalAlignment.Right)) {
    Alignment.BottomEnd
} else {
    Alignment.TopStart
}

/**
 * Kept as a plain Int so it can seed both the UInt controlSize of the default Player and the dp
 * fallback size below.
 */
private const val DefaultControlSizeRaw = 30
/**
 * Fallback for replay and mute buttons whose controlSize is null; skip and close always carry
 * their own size.
 */
private val DefaultControlSize: DpSize = DpSize(
    width = DefaultControlSizeRaw.dp,
    height = DefaultControlSizeRaw.dp,
)
/**
 * Used for any control whose backgroundColor is null, except the call-to-action, which falls back
 * to Moloco blue.
 */
private val DefaultBackgroundButtonColor = Color.White
private val DefaultForegroundColor = getMolocoBlue()

/**
 * Entry point for banners when no Player is supplied; it reuses the shared lazy default.
 */
@Suppress("FunctionName")
public fun DefaultMolocoBannerAggregatedOptions(): AggregatedOptions {
    val playerExt = defaultPlayerExt
    return playerExt.toBannerAggregatedOptions()
}

/**
 * Same as the banner variant but for interstitial or rewarded ads, with rewarded turning off the
 * skip button.
 */
public fun DefaultMolocoFullscreenAdAggregatedOptions(rewarded: Boolean): AggregatedOptions {
    val playerExt = defaultPlayerExt
    return playerExt.toFullscreenAggregatedOptions(
        rewarded = rewarded,
    )
}

/**
 * isBanner = true makes the close, call-to-action and progress bar lambdas render nothing. A
 * single WebView options object fills both the banner and interstitial slots.
 */
public fun Player.toBannerAggregatedOptions(): AggregatedOptions {
    val webView = adWebViewOptions(isBanner = true)
    return AggregatedOptions(
        vastOptions = vastOptions(isBanner = true),
        bannerWebView = webView,
        interstitialWebView = webView,
    )
}

/**
 * Rewarded ads pass overrideSkipEnabled = false explicitly. Otherwise the default parameter
 * applies: true when skip is set, null when it is not.
 */
public fun Player.toFullscreenAggregatedOptions(
    rewarded: Boolean,
): AggregatedOptions {
    val webView = adWebViewOptions(isBanner = false)
    return AggregatedOptions(
        vastOptions = if (rewarded) {
            vastOptions(
                isBanner = false,
                overrideSkipEnabled = false, // Disable skip button when rewarded
            )
        } else {
            vastOptions(isBanner = false)
        },
        bannerWebView = webView,
        interstitialWebView = webView,
    )
}

/**
 * The close delay is copied from the Player so the WebView waits the same time before showing
 * close as the video renderer.
 */
private fun Player.adWebViewOptions(isBanner: Boolean) = AdWebViewOptions(
    closeButtonDelaySeconds = close.delaySeconds,
    renderer = defaultAdWebViewRenderer(
        closeButton = close.toCloseButton(
            isBanner = isBanner,
        ),
    ),
)

/**
 * The default for overrideSkipEnabled reads skip from the receiver, so a Player without a skip
 * entry yields null. A missing skip gives a 0 skip delay. Store-on-skip needs both enabled and
 * onSkip, and a missing dec or dec.close gives a 0 endcard close delay.
 */
private fun Player.vastOptions(
    isBanner: Boolean,
    overrideSkipEnabled: Boolean? = if (skip == null) {
        null
    } else {
        true
    },
) = VastOptions(
    isMuted = mute.mute,
    skipDelaySeconds = skip?.delaySeconds ?: 0u,
    isStoreOnCloseEnabled = autoStore?.enabled ?: false,
    isStoreOnSkipEnabled = autoStore?.let { it.enabled && it.onSkip } ?: false,
    closeDelaySeconds = close.delaySeconds,
    endcardCloseDelaySeconds = dec?.close?.delaySeconds ?: 0u,
    overrideSkipEnabled = overrideSkipEnabled,
    renderer = defaultVastRenderer(
        replayButton = @Composable {
            // With no replay entry nothing is drawn. The icon is 65% of the button, so the 30 dp
            // default gives a 19.5 dp icon.
            replay?.run {
                val buttonSize = controlSize?.let {
                    DpSize(
                        width = it.toInt().dp,
                        height = it.toInt().dp,
                    )
                } ?: DefaultControlSize
                defaultReplayButton(
                    buttonSize,
                    buttonSize * 0.65f,
                    backgroundColor = backgroundColor ?: DefaultBackgroundButtonColor,
                    alignment = toAlignment(horizontalAlignment, verticalAlignment),
                    padding = PaddingValues(padding.toInt().dp),
                    color = foregroundColor,
                    iconPainter = painterResource(id = R.drawable.moloco_replay),
                )
            }
        },
        muteButton = @Composable {
            // Mute is always present on Player, so this button is always drawn; the icon is 60% of
            // the button, e.g. 30 dp gives 18 dp.
            val buttonSize = mute.controlSize?.let {
                DpSize(
                    width = it.toInt().dp,
                    height = it.toInt().dp,
                )
            } ?: DefaultControlSize
            defaultMuteButton(
                buttonSize,
                buttonSize * 0.6f,
                backgroundColor = mute.backgroundColor ?: DefaultBackgroundButtonColor,
                alignment = toAlignment(mute.horizontalAlignment, mute.verticalAlignment),
                padding = PaddingValues(mute.padding.toInt().dp),
                color = mute.foregroundColor,
                mutedIconPainter = painterResource(id = R.drawable.moloco_volume_off),
                unmutedIconPainter = painterResource(id = R.drawable.moloco_volume_on),
            )
        },
        closeButton = close.toCloseButton(isBanner = isBanner),
        skipButton = @Composable {
            // A null skip draws nothing. Font size is half the control size (30 gives 15 sp) and
            // the icon is 40% of it (30 dp gives 12 dp). showRemainingTime false leaves the
            // countdown text hidden.
            skip?.run {
                val buttonSize = DpSize(
                    width = controlSize.toInt().dp,
                    height = controlSize.toInt().dp,
                )
                defaultAdSkipCountdownButton(
                    buttonAlignment = toAlignment(horizontalAlignment, verticalAlignment),
                    buttonPadding = PaddingValues(padding.toInt().dp),
                    remainingTimeTextColor = foregroundColor,
                    controlSize = buttonSize,
                    fontSize = controlSize.toInt().sp / 2,
                    showRemainingTime = false,
                    countdownIcon = defaultMolocoSkipAfterCountdownButtonPart(
                        iconSize = buttonSize * 0.4f,
                        backgroundColor = backgroundColor ?: DefaultBackgroundButtonColor,
                    ),
                )
            }
        },
        callToActionButton = @Composable {
            // Shown only in fullscreen and only when cta is set; the background falls back to
            // Moloco blue instead of white.
            cta?.takeUnless { isBanner }?.run {
                molocoCTAButton(
                    alignment = toAlignment(horizontalAlignment, verticalAlignment),
                    padding = PaddingValues(padding.toInt().dp),
                    text = text,
                    textColor = foregroundColor,
                    backgroundColor = backgroundColor ?: getMolocoBlue(),
                    imageUrl = imageUrl,
                )
            }
        },
        resourceContentContainer = OverrideVastContainerOnClick(isAllAreaClickable),
        progressBar = @Composable {
            // takeUnless turns the bar into null for banners, so run is skipped and no bar is
            // drawn.
            progressBar.takeUnless { isBanner }?.run {
                defaultProgressBar(
                    alignment = toAlignment(horizontalAlignment, verticalAlignment),
                    padding = PaddingValues(padding.toInt().dp),
                    color = foregroundColor,
                )
            }
        },
        vastIcon = @Composable {
            // When vastPrivacyIcon is set, the icon follows its alignment and padding; when it is
            // null, the elvis branch draws defaultVastIcon with its own defaults.
            vastPrivacyIcon?.let { privacyIcon ->
                defaultVastIcon(
                    alignment = toAlignment(privacyIcon.horizontalAlignment, privacyIcon.verticalAlignment),
                    padding = PaddingValues(privacyIcon.padding.toInt().dp),
                )
            } ?: defaultVastIcon()
        },
    ),
)

/**
 * Returns a fresh Composable lambda per call. For banners the lambda yields null, so no close
 * button appears. In fullscreen the font is half the control size and the icon 45% of it, e.g. 30
 * gives 15 sp text and a 13.5 dp icon.
 */
private fun SkipClose.toCloseButton(
    isBanner: Boolean,
) = @Composable {
    if (isBanner) {
        null
    } else {
        val buttonSize = DpSize(
            width = controlSize.toInt().dp,
            height = controlSize.toInt().dp,
        )
        defaultAdCloseCountdownButton(
            buttonAlignment = toAlignment(horizontalAlignment, verticalAlignment),
            buttonPadding = PaddingValues(padding.toInt().dp),
            remainingTimeTextColor = foregroundColor,
            controlSize = buttonSize,
            fontSize = controlSize.toInt().sp / 2,
            showRemainingTime = false,
            countdownIcon = adCloseAfterCountdownIcon(
                painter = painterResource(id = R.drawable.moloco_close),
                iconSize = buttonSize * 0.45f,
                backgroundColor = backgroundColor ?: DefaultBackgroundButtonColor,
            ),
        )
    }
}

/**
 * Marked Composable because painterResource must run inside composition. It is the skip
 * counterpart of the close icon, using the skip drawable.
 */
@Composable
private fun defaultMolocoSkipAfterCountdownButtonPart(
    iconSize: DpSize,
    backgroundColor: Color,
) = adSkipAfterCountdownIcon(
    painter = painterResource(id = R.drawable.moloco_skip),
    iconSize = iconSize,
    backgroundColor = backgroundColor,
)
