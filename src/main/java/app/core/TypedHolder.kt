/*
 * Stores two untyped slots, target and state, plus an integer kind, and gives the holder one job
 * per constructor. Each method casts the slots to the types its job needs. The jobs include:
 * running callables one after another through a chain of futures; adding emoji spans to text;
 * wrapping action mode callbacks; reading and awaiting device locations; attaching a lazily
 * created view; failing or resolving pending tasks; retrying trigger registration with a growing
 * delay; finding transport backends in manifest metadata; and passing fragment lifecycle events to
 * a parent. Calling a method that belongs to a different job than the constructor set up fails
 * with ClassCastException.
 */
package app.core

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.RemoteException
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.EmojiProcessor
import androidx.emoji2.text.TypefaceEmojiRasterizer
import androidx.emoji2.text.TypefaceEmojiSpan
import androidx.emoji2.text.UnprecomputeTextOnModificationSpannable
import androidx.fragment.app.t0_2
import androidx.fragment.app.y_2

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.common.util.concurrent.ListenableFuture

import actionmode.ActionModeCallback
import actionmode.SupportActionMode
import api.StatusException
import appcompat.ActivityDelegate
import appcompat.FadeOutListener
import appcompat.SupportActivity
import appcontext.ValueBox
import base.Component
import client.ClientInstance
import config.Flag
import emojiwidget.EmojiWatcher
import emojiwidget.SpannableEditableFactory
import events.CompletionSignal
import eventstore.LocalEventStore
import eventstore.SchemaHelper
import eventstore.StoreConfig
import fontprovider.TypefaceResult
import fonts.FontCallback
import geolocation.LocationError
import geolocation.LocationOptions
import inject.InstanceSource
import lazyinit.ClientOptions
import lazyinit.LazyInstance
import lazyinit.LazySupplier
import location.CompatLocationListener
import location.LocationListenerRegistry
import locationclient.ClientCallback
import locationclient.LocationCallbackKey
import locationclient.LocationClientImpl
import measurement.DelayedTask
import measurement.MeasurementConfig
import measurement.MeasurementFrontend
import measurement.MeasurementLogger
import measurement.MeasurementService
import measurement.PendingTrigger
import measurement.ServiceLink
import provider.ValueSource
import remote.RemoteInvocation
import rpc.CompatMessenger
import rpc.ResponseMappers
import rpc.RpcClient
import rpc.RpcExecutors
import scheduling.ContextBinding
import shared.IndexedFactory
import support.ContextOwner
import support.SharedState
import tasks.CompletionListener
import tasks.PendingTask
import tasks.TaskContinuation
import tasks.TaskSource
import viewcompat.InsetsSupport
import viewcompat.ViewSupport

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.Objects
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Matcher

import kotlin.coroutines.resume

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import org.apache.cordova.CordovaActivity

class TypedHolder : FutureCallable, EmojiProcessor.EmojiProcessCallback, CompletionSignal, ActionModeCallback, RemoteInvocation, ClientCallback, TaskContinuation, LazySupplier, CompletionListener {
    private val TAG = "BackendRegistry"
    /**
     * Set once by each constructor. Only get() and toString() branch on it: get() treats 7 as the
     * binding case and any other kind as the event store case, and toString() delegates only for
     * 0.
     */
    @JvmField
    val kind: Int
    /**
     * Primary slot. Its type depends on the constructor, for example a LocationManager, an
     * AtomicReference that holds the tail of the future chain, or a synchronized weak map.
     */
    @JvmField
    var target: Any? = null
    /**
     * Secondary slot. It is filled lazily in two places: handleEmoji sets target to the spannable
     * copy, and lookupBackend caches the backend map here on first use.
     */
    @JvmField
    var state: Any? = null

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Runs inside holders built by chain() with kind 0. The compare-and-set from NOT_RUN to
     * STARTED lets the wrapped callable run at most once per SequencedExecutor. A second call, or
     * a call after the run state has moved on, gets a cancelled future instead, reusing
     * CancelledFuture.SHARED when it is set.
     */
    override fun call(): ListenableFuture<*> {
        val runState = target as SequencedExecutor
        if (!runState.compareAndSet(RunState.NOT_RUN, RunState.STARTED)) {
            val cancelled = CancelledFuture.SHARED
            if (cancelled != null) {
                return cancelled
            }
            return CancelledFuture()
        }
        return (state as FutureCallable).call()
    }

    /**
     * The slots are fixed at construction and the call arguments vary: target is the callback key
     * and state is the request, while t is the client and u is the task source to complete.
     */
    override fun accept(t: Any?, u: Any?) {
        val v = u as TaskSource?
        (t as LocationClientImpl).requestUpdates(target as LocationCallbackKey?, state as LocationRequest?, v)
    }

    /**
     * Collects the emoji spans for one text into target, so getResult() shows whether any emoji
     * was spanned.
     */
    override fun handleEmoji(sequence: CharSequence, itemStart: Int, itemEnd: Int, item: TypefaceEmojiRasterizer): Boolean {
        // When bit 2 (value 4) of item.flags is set, no span is added. True is still returned so
        // processing continues.
        if ((item.flags and 4) > 0) {
            return true
        }
        // The wrapper is created on the first emoji that gets a span. A sequence that is already
        // Spannable is wrapped directly, and any other sequence is copied into a SpannableString
        // first. If no emoji passes the flag check, target stays null.
        if (target == null) {
            target = UnprecomputeTextOnModificationSpannable(if (sequence is Spannable) sequence else SpannableString(sequence))
        }
        val factory = state as IndexedFactory
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the emoji outside the span.
        val span = TypefaceEmojiSpan(item)
        (target as UnprecomputeTextOnModificationSpannable).setSpan(span, itemStart, itemEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    /**
     * The action mode callbacks forward to the wrapped callback in target, and state holds the
     * ActivityDelegate whose views they adjust.
     */
    override fun onActionItemClicked(b: SupportActionMode?, item: MenuItem?): Boolean {
        return (target as ActionModeCallback).onActionItemClicked(b, item)
    }

    override fun onCreateActionMode(b: SupportActionMode, menu: Menu): Boolean {
        return (target as ActionModeCallback).onCreateActionMode(b, menu)
    }

    override fun onPrepareActionMode(b: SupportActionMode, menu: Menu): Boolean {
        // Insets are requested again before the wrapped callback prepares the menu, so the
        // sub-decor lays out with the action mode in place.
        InsetsSupport.requestApplyInsets((state as ActivityDelegate).subDecor)
        return (target as ActionModeCallback).onPrepareActionMode(b, menu)
    }

    /**
     * Order matters here. The wrapped callback is told first. Then a pending popup show is removed
     * so it can't appear after the mode has ended. Any running fade is cancelled before a new
     * fade-out starts, so the two animations don't fight over alpha. Only after that is the
     * activity notified and actionMode cleared.
     */
    override fun onDestroyActionMode(b: SupportActionMode) {
        (target as ActionModeCallback).onDestroyActionMode(b)
        val delegate = state as ActivityDelegate
        if (delegate.actionModePopup != null) {
            delegate.window.decorView.removeCallbacks(delegate.showActionModePopup)
        }
        if (delegate.actionModeView != null) {
            val fadeAnim = delegate.fadeAnim
            if (fadeAnim != null) {
                fadeAnim.cancel()
            }
            val animator = ViewSupport.animate(delegate.actionModeView)
            animator.alpha(0.0f)
            delegate.fadeAnim = animator
            animator.setListener(FadeOutListener(2, this))
        }
        (delegate.appCompatCallback as SupportActivity).onSupportActionModeFinished(delegate.actionMode)
        delegate.actionMode = null
        InsetsSupport.requestApplyInsets(delegate.subDecor)
        delegate.refreshState()
    }

    /**
     * Builds a new ClientInstance on every call, from the owner's context and the options that the
     * LazyInstance resolves.
     */
    override fun obtain(): Any? {
        val context = (target as ContextOwner).context
        val options = (state as LazyInstance).resolve() as ClientOptions
        return ClientInstance(context, options, Flag(5))
    }

    /**
     * Every call throws, so a holder used through this interface accepts no new value.
     */
    override fun update(value: androidx.emoji2.text.g_2) {
        throw IllegalStateException()
    }

    /**
     * Waits for a location update, failing once the timeout of [options] has passed.
     */
    @Throws(LocationError::class)
    suspend fun requestLocation(options: LocationOptions): Location? {
        // The whole wait, from registering the listener to the first fix, must finish within
        // options.timeout, or withTimeout cancels the inner coroutine.
        try {
            return withTimeout(options.timeout) {
                suspendCancellableCoroutine<Location?> { continuation ->
                    val listener = object : CompatLocationListener {
                        // The listener removes itself before resuming, so at most one fix is
                        // delivered and the manager stops sending updates.
                        override fun onLocationChanged(location: Location) {
                            removeLocationListener(this)
                            continuation.resume(location)
                        }
                    }
                    // On timeout or outer cancellation the listener is removed, so no registration
                    // outlives the coroutine.
                    continuation.invokeOnCancellation { removeLocationListener(listener) }
                    (target as LocationManager).requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper()
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Callers see only LocationError for a timeout. Other cancellations pass through
            // unchanged.
            throw LocationError("Location request timed out", e)
        }
    }

    fun removeLocationListener(locationListener: CompatLocationListener) {
        val locationManager = target as LocationManager
        val listenerMap = LocationListenerRegistry.listeners
        synchronized(listenerMap) {
            for (registeredCallback in listenerMap.values) {
                if (registeredCallback.get() != null) {
                    throw ClassCastException()
                }
            }
        }
        // Called from both the success path and the cancellation path in requestLocation.
        locationManager.removeUpdates(locationListener)
    }

    /**
     * Returns the newest last known location of the GPS and network providers,
     * if it is younger than the maximum age of [options].
     */
    fun getFreshestLocation(options: LocationOptions): Location? {
        // Slot 0 holds the last GPS location and slot 1 the last network location; either one can
        // be null.
        val lastLocations = arrayOfNulls<Location>(2)
        val locationManager = target as LocationManager
        lastLocations[0] = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        lastLocations[1] = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        val locationList: MutableList<Location> = ArrayList()
        for (i in lastLocations) {
            if (i != null) {
                locationList.add(i)
            }
        }

        // Keeps the location with the largest time. The comparison is strict, so on a tie the
        // earlier entry (GPS) wins. Example: GPS at 1000 and network at 2500 gives the network
        // fix; both at 2000 gives the GPS fix.
        val lastKnownLocation: Location? = if (locationList.isEmpty()) {
            null
        } else {
            val iterator = locationList.iterator()
            var freshestLocation: Location = iterator.next()
            var lastKnownLocationTime: Long = freshestLocation.time
            while (iterator.hasNext()) {
                val currentLocation: Location = iterator.next()
                if (lastKnownLocationTime < currentLocation.time) {
                    freshestLocation = currentLocation
                    lastKnownLocationTime = currentLocation.time
                }
            }
            freshestLocation
        }

        // The age is measured against the wall clock. Example: with now at 10000 and a fix at
        // 2500, the age is 7500, so the fix is returned only if maximumAge is above 7500; an age
        // equal to maximumAge gives null.
        if (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.time < options.maximumAge) {
            return lastKnownLocation
        }

        return null
    }

    fun attachContentView() {
        // The view is added to the root of the content view's hierarchy, not to the content frame
        // itself. If the root isn't a ViewGroup, nothing happens.
        val content = (target as CordovaActivity).findViewById<ViewGroup>(android.R.id.content)
        content.rootView?.apply {
            if (this is ViewGroup) {
                // The first access creates the view through the lazy set in the CordovaActivity
                // constructor. Android throws if a view that already has a parent is added again,
                // so call detachContentView before attaching a second time.
                addView((this@TypedHolder.state as Lazy<*>).value as ViewGroup)
            }
        }
    }

    fun detachContentView() {
        (contentView.parent as? ViewGroup)?.removeView(contentView)
    }

    /**
     * The same lazy instance is returned every time, so attach and detach act on one view.
     */
    val contentView: ViewGroup get() = (state as Lazy<*>).value as ViewGroup

    //Notify Result
    fun notifyResult(success: Boolean, status: Status) {
        // Each map is copied while its own lock is held, and the loops then run on the copies.
        // Callbacks therefore run without holding the lock, and changes made during the loops
        // don't affect this pass.
        val internalStatus: Map<*, *> = synchronized(target as Map<*, *>) {
            HashMap<Any?, Any?>(target as Map<*, *>)
        }
        val internalTopic: Map<*, *> = synchronized(state as Map<*, *>) {
            HashMap<Any?, Any?>(state as Map<*, *>)
        }

        for ((key, value) in internalStatus) if (success || (value as Boolean)) {
            Objects.requireNonNull(key)
            throw ClassCastException()
        }

        // Each task source is failed with the given status when success is true or when its own
        // entry is true. A task whose value is not a Boolean throws ClassCastException.
        for ((key, value) in internalTopic) if (success || (value as Boolean)) (key as TaskSource).setException(
            StatusException(
                status
            )
        )
    }

    //Send Result
    fun dispatchResult(result: TypefaceResult) {
        // state is the executor that the callback runs on, and target is the callback.
        val executor = state as Executor
        val callback = target as FontCallback

        val status = result.status
        // RESULT_OK delivers the typeface. Any other status is passed on as a failure code. Both
        // are posted through the executor, so the callback never runs on the calling thread.
        if (status == FontsContractCompat.FontRequestCallback.RESULT_OK) {
            executor.execute(IndexedRunnable(3, callback, result.typeface))
        } else {
            executor.execute(androidx.biometric.d0_2(callback, status))
        }
    }

    fun onRegisterTriggerFailure(e: Throwable) {
        val frontend = state as MeasurementFrontend
        // The checks and field updates below assume the frontend's worker thread, and the call
        // enforces this before any field is touched.
        frontend.ensureWorkerThread()
        val service = frontend.service as MeasurementService
        frontend.isRegistering = false
        // The failed trigger is queued again, so the later retry handles it together with any
        // other pending triggers.
        frontend.pendingTriggers().add(target as PendingTrigger)
        val retryLimit = MeasurementConfig.triggerRetryLimit.get(null) as Int
        // Once the delay has grown past the configured limit, it resets to 1 second and nothing is
        // scheduled. The queued trigger then waits for a later attempt.
        if (frontend.retryDelaySeconds > retryLimit) {
            frontend.retryDelaySeconds = 1
            val logger = service.logger
            MeasurementService.checkInitialized(logger)
            logger.warning.logTwo(
                MeasurementLogger.safeArg(service.idProvider().getAppId()),
                MeasurementLogger.safeArg(e.toString()),
                "registerTriggerAsync failed. May try later. App ID, throwable"
            )
            return
        }
        val logger = service.logger
        MeasurementService.checkInitialized(logger)
        logger.warning.logThree(
            "registerTriggerAsync failed. App ID, delay in seconds, throwable",
            MeasurementLogger.safeArg(service.idProvider().getAppId()),
            MeasurementLogger.safeArg(frontend.retryDelaySeconds.toString()),
            MeasurementLogger.safeArg(e.toString())
        )
        // Schedules the retry after the current delay, then doubles it. Example: with a limit of
        // 16, failures in a row wait 1, 2, 4, 8 and 16 seconds. The next failure then sees 32,
        // which is above 16, so it resets to 1 without scheduling.
        val delaySeconds = frontend.retryDelaySeconds
        // The DelayedTask is created once and reused, so each new schedule goes to the same task.
        if (frontend.retryTask == null) {
            frontend.retryTask = DelayedTask(frontend, service, 1)
        }
        frontend.retryTask.schedule(delaySeconds * 1000L)
        val currentDelay = frontend.retryDelaySeconds
        frontend.retryDelaySeconds = currentDelay + currentDelay
    }

    fun lookupBackend(backendName: String): CctBackendFactory? {
        // The metadata scan runs only on the first lookup. It is cached even when empty, so a
        // failed scan is not retried on this holder.
        if (state == null) {
            state = getComponents(target as Context)
        }

        val className = (state as Map<String, String>)[backendName]
        if (className == null) {
            return null
        }

        return try {
            val klass =
                Class.forName(className).asSubclass(CctBackendFactory::class.java)
            klass.getDeclaredConstructor().newInstance()
        } catch (ex: ClassNotFoundException) {
            Log.w(TAG, "Class $className is not found.", ex)
            null
        } catch (ex: IllegalAccessException) {
            Log.w(TAG, "Could not instantiate $className.", ex)
            null
        } catch (ex: InstantiationException) {
            Log.w(TAG, "Could not instantiate $className.", ex)
            null
        } catch (ex: NoSuchMethodException) {
            Log.w(TAG, "Could not instantiate $className", ex)
            null
        } catch (ex: InvocationTargetException) {
            Log.w(TAG, "Could not instantiate $className", ex)
            null
        }
    }

    /**
     * Reads the meta-data of the TransportBackendDiscovery service declared in the manifest. A
     * missing PackageManager, missing service info, or NameNotFoundException each gives an empty
     * map.
     */
    private fun getComponents(context: Context): Map<String, String> {
        var metadata: Bundle?
        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.w(TAG, "Context has no PackageManager.")
                metadata = null
            } else {
                val info =
                    packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java),
                        PackageManager.GET_META_DATA
                    )
                if (info == null) {
                    Log.w(TAG, "TransportBackendDiscovery has no service info.")
                    metadata = null
                } else {
                    metadata = info.metaData
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(TAG, "Application info not found.")
            metadata = null
        }

        if (metadata == null) {
            Log.w(TAG, "Could not retrieve metadata, returning empty list of transport backends.")
            return emptyMap<String, String>()
        }

        val result: MutableMap<String, String> = HashMap()
        for (key in metadata.keySet()) {
            val rawValue = metadata[key]
            // Only String values under keys starting with "backend:" count. The value lists
            // backend names separated by commas.
            if (rawValue is String && key.startsWith("backend:")) {
                for (moduleName in rawValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()) {
                    val backendName = moduleName.trim { it <= ' ' }
                    if (!backendName.isEmpty()) {
                        // Maps each trimmed, non-empty name to the key minus its 8-character
                        // "backend:" prefix. Example: key "backend:a.B" with value "cct, x," gives
                        // cct to a.B and x to a.B. If two keys list the same name, whichever key
                        // the bundle returns last wins.
                        result[backendName] = key.substring(8)
                    }
                }
            }
        }

        return result
    }

    /**
     * Each lifecycle method first passes the event to the parent fragment, if target has one,
     * through its own dispatcher, with the flag forced to true whatever b was. The list in state
     * is checked only after that.
     */
    fun onFragmentPreAttached(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentPreAttached(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            if (b) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Same pattern as onFragmentPreAttached: the parent is told before the callbacks in state are
     * consulted.
     */
    fun onFragmentPreCreated(f: y_2, b: Boolean) {
        val fm = target as t0_2
        val hostCallbacks = fm.w.o
        val parentFragment: y_2? = fm.y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentPreCreated(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            if (b) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun onFragmentAttached(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentAttached(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            if (b) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun onFragmentCreated(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentCreated(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            if (b) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun onFragmentActivityCreated(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentActivityCreated(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            if (b) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun onFragmentViewCreated(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentViewCreated(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            if (b) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun onFragmentStarted(f: y_2, b: Boolean) {
        val fm = target as t0_2
        val hostCallbacks = fm.w.o
        val parentFragment: y_2? = fm.y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentStarted(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            when {
                b -> {
                    throw NullPointerException()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    fun onFragmentResumed(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentResumed(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            when {
                b -> {
                    throw NullPointerException()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    fun onFragmentPaused(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentPaused(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            when {
                b -> {
                    throw NullPointerException()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * The saved-state Bundle b is passed to the parent unchanged. In this method the boolean flag
     * is the third parameter, c.
     */
    fun onFragmentSaveInstanceState(f: y_2, b: Bundle?, c: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentSaveInstanceState(f, b, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            when {
                c -> {
                    throw NullPointerException()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    fun onFragmentStopped(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentStopped(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            when {
                b -> {
                    throw NullPointerException()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    fun onFragmentViewDestroyed(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentViewDestroyed(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            when {
                b -> {
                    throw NullPointerException()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * The parent hears the destroy event before the callbacks registered in state.
     */
    fun onFragmentDestroyed(f: y_2, b: Boolean) {
        val parentFragment: y_2? = (target as t0_2).y
        if (parentFragment != null) {
            parentFragment.k().o.onFragmentDestroyed(f, true)
        }

        val cbs = (state as CopyOnWriteArrayList<*>).iterator()
        if (cbs.hasNext()) {
            if (cbs.next() != null) {
                throw ClassCastException()
            }
            when {
                b -> {
                    throw NullPointerException()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    override fun current(): androidx.emoji2.text.g_2? {
        // Returns whatever target holds, which may be null.
        return (target as androidx.emoji2.text.g_2?)
    }

    override fun onDone() {
        (state as TaskSource).setResult(null)
    }

    override fun getResult(): Any? {
        // Null when handleEmoji added no span, so callers can keep the original text.
        return target as UnprecomputeTextOnModificationSpannable?
    }

    constructor(kind: Int, target: Any?, state: Any?) {
        this.kind = kind
        this.target = target
        this.state = state
    }

    /**
     * The boolean only selects this overload. It lets callers pass state before target.
     */
    constructor(kind: Int, state: Any?, target: Any?, reversed: Boolean) {
        this.kind = kind
        this.state = state
        this.target = target
    }

    /**
     * Builds the holder that obtain() uses: target is the owner of the context, and state resolves
     * the client options.
     */
    constructor(owner: ContextOwner, lazyInstance: LazyInstance, flag: Flag) {
        kind = 22
        target = owner
        state = lazyInstance
    }

    constructor(editText: EditText) {
        kind = 23
        target = editText
        val watcher = EmojiWatcher(editText)
        state = watcher
        // The watcher is attached before the editable factory is replaced.
        editText.addTextChangedListener(watcher)
        if (SpannableEditableFactory.instance == null) {
            // Double-checked locking, so concurrent constructors share one
            // SpannableEditableFactory.
            synchronized(SpannableEditableFactory.lock) {
                if (SpannableEditableFactory.instance == null) {
                    val factory = SpannableEditableFactory()
                    try {
                        // If the hidden ChangeWatcher class can't be loaded, the failure is
                        // ignored and the factory is still installed, with watcherClass left
                        // unset.
                        SpannableEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            SpannableEditableFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                    }
                    SpannableEditableFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(SpannableEditableFactory.instance)
    }

    override fun get(): Any? {
        return when (kind) {
            7 -> {
                val context = (target as ValueBox).value as Context
                // A new ContextBinding is built on every call, and the SharedState is fetched from
                // state each time.
                ContextBinding(context, (state as InstanceSource).get() as SharedState)
            }
            else -> {
                val wallClock = IndexedFactory(29)
                val monotonicClock = IndexedFactory(28)
                val schema = (target as ValueSource).get()
                val packageName = state as ValueSource
                // The two IndexedFactory values and StoreConfig.DEFAULT are fixed here. Only the
                // schema and the package name come from the slots.
                LocalEventStore(wallClock, monotonicClock, StoreConfig.DEFAULT, schema as SchemaHelper, packageName)
            }
        }
    }

    @Throws(RemoteException::class)
    constructor(binder: IBinder) {
        kind = 20
        val interfaceDescriptor = binder.interfaceDescriptor
        // An object that is not a binder proxy can't be wrapped: the platform IMessenger
        // descriptor fills target, the compat descriptor fills state, and any other descriptor is
        // logged and rejected with RemoteException. Exactly one slot is non-null after this.
        if (Objects.equals(interfaceDescriptor, "android.os.IMessenger")) {
            target = Messenger(binder)
            state = null
        } else {
            if (!Objects.equals(interfaceDescriptor, "com.google.android.gms.iid.IMessengerCompat")) {
                Log.w("MessengerIpcClient", "Invalid interface descriptor: $interfaceDescriptor")
                throw RemoteException()
            }
            state = CompatMessenger(binder)
            target = null
        }
    }

    constructor(link: ServiceLink) {
        // Only state is set; target stays null.
        kind = 18
        state = link
    }

    constructor(name: String, component: Component, flag: Flag) {
        kind = 24
        state = name
        target = component
    }

    constructor(activity: CordovaActivity) {
        kind = 9
        target = activity
        // The view is not created here. The lazy receives this holder and runs on the first
        // contentView access.
        state = lazy(com.capacitorjs.plugins.filesystem.a_2(1, this))
    }

    constructor(fragmentManager: t0_2) {
        kind = 5
        target = fragmentManager
        // A copy-on-write list, so the lifecycle methods can iterate over it while other threads
        // add entries.
        state = CopyOnWriteArrayList<Any?>()
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            2 -> {
            }
            27 -> {
                // These weak-keyed synchronized maps are the ones notifyResult snapshots. An entry
                // goes away once its key is garbage collected.
                target = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                state = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
            else -> {
                // The chain starts from a completed future, so the first callable passed to
                // chain() does not wait for a predecessor.
                target = AtomicReference<Any?>(CompletedFuture.EMPTY)
                state = SharedState(2, false)
            }
        }
    }

    constructor(animator: Animator) {
        kind = 4
        target = null
        val set = AnimatorSet()
        state = set
        // The set plays the single animator, which lets set-level listeners and controls apply to
        // it.
        set.play(animator)
    }

    constructor(matcher: Matcher, input: String) {
        kind = 10
        // Only the matcher is kept; the input string is not stored.
        target = matcher
    }

    fun chain(callable: FutureCallable, executor: Executor): ListenableFuture<*> {
        // Each link gets its own run state. The TypedHolder built from it runs the callable
        // through call(), which guards against a second start.
        val sequencedExecutor = SequencedExecutor(RunState.NOT_RUN)
        sequencedExecutor.executor = executor
        sequencedExecutor.sequencer = this
        val source = TypedHolder(0, sequencedExecutor, callable)
        val newFuture = PendingFuture()
        // getAndSet swaps in the new tail atomically, so concurrent callers each get a different
        // predecessor and the callables run one after another in the order of the swaps.
        val oldFuture = (target as AtomicReference<Any?>).getAndSet(newFuture) as ListenableFuture<*>
        val task = CallableFutureTask()
        val listener = AsyncCallableJob(task, source)
        task.job = listener
        // The task starts only when the previous future completes, and it runs on the link's
        // executor.
        oldFuture.addListener(task, sequencedExecutor)
        // Callers get a future whose cancellation doesn't reach the task directly.
        // SequenceCleanup, listening on both the output future and the task, handles the link once
        // either one finishes.
        val outputFuture = FutureUtils.nonCancelling(task)
        val relay = SequenceCleanup(task, newFuture, oldFuture, outputFuture, sequencedExecutor, 0)

        outputFuture.addListener(relay, InlineExecutor.INSTANCE)
        task.addListener(relay, InlineExecutor.INSTANCE)
        return outputFuture
    }

    override fun then(task: PendingTask<Bundle?>): PendingTask<Bundle> {
        val rpcClient = target as RpcClient
        val request = state as Bundle?
        if (!task.isSuccessful()) {
            return task as PendingTask<Bundle>
        }
        val bundle = task.getResult()
        // A reply carrying the "google.messenger" key makes the request go out again through the
        // RpcClient, and the new reply is mapped by ResponseMappers.DEFAULT on the inline
        // executor. Any other reply is returned as it is.
        return if (bundle != null && bundle.containsKey("google.messenger")) {
            rpcClient.send(request).continueWith(RpcExecutors.inline, ResponseMappers.DEFAULT)
        } else task as PendingTask<Bundle>
    }

    override fun onComplete(task: PendingTask<Bundle>) {
        val registry = state as TypedHolder
        val source = target as TaskSource?
        (registry.state as MutableMap<Any?, Any?>).remove(source)
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 0 holders come from chain(), so they describe themselves by the callable they
            // run.
            0 -> (state as FutureCallable).toString()
            else -> super.toString()
        }
    }

}
