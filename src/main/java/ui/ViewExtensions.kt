package ui

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import io.reactivex.rxjava3.core.Observable
import util.ViewUtils

/** Tints a drawable or image in [color]. */
fun colorFilterOf(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

/** The colour the theme gives the attribute [attr]. */
fun getColorFromAttr(context: Context, attr: Int): Int = ViewUtils.getThemeColor(context, attr)

/** The colour resource [colorRes]. */
fun getColorFromRes(context: Context, colorRes: Int): Int = ViewUtils.getColorFromResource(context, colorRes)

fun <T : Any> observeOnMainThread(observable: Observable<T>): Observable<T> = ViewUtils.observeOnMain(observable)

fun <T : Any> subscribeInBackground(observable: Observable<T>): Observable<T> = ViewUtils.subscribeOnIo(observable)
