/*
 * Exercises helper packages through their public behaviour in two test classes. HelperPackagesTest
 * runs plain JUnit checks on view-model factories, topics request and response equality,
 * handled-failure flags, continuation-backed outcome receivers, runtime array helpers and a
 * per-thread random source. HelperPackagesAndroidTest runs under Robolectric with
 * ShadowTopicsManager installed, so the topics providers reach the shadow's getTopics. That method
 * records the request in shared companion fields and replies from a result the test presets. Tests
 * set static state, meaning the AdServices extension version and the shadow's fields, before
 * calling the code under test, and tearDown resets it after every test.
 */
package com.selvetor.atlas

import android.adservices.topics.GetTopicsRequest
import android.adservices.topics.GetTopicsResponse
import android.adservices.topics.TopicsManager
import android.adservices.topics.Topic as PlatformTopic
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Binder
import android.os.Bundle
import android.os.OutcomeReceiver
import android.os.ext.SdkExtensions
import android.util.Size
import android.util.SizeF
import androidx.lifecycle.ViewModel
import app.compat.SdkGatedDelegate
import app.errors.HandledFailure
import app.modern.ModernStrategy
import app.process.ProcessInfoHelper
import app.topics2.Topic
import app.topics2.TopicsProvider
import app.topics2.TopicsProviderV4
import app.topics2.TopicsProviderV5
import app.topics2.TopicsRequest
import app.topics2.TopicsResponse
import k0.asOutcomeReceiver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import runtime.ArrayIterator
import runtime.ClassReference
import runtime.Lambda
import runtime.collectionToArray
import viewmodel.CreationExtras
import viewmodel.InitializerViewModelFactoryBuilder
import viewmodel.MutableCreationExtras
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Helper packages without Android: plain JUnit. */
class HelperPackagesTest {
    /**
     * Named keeps whatever name its initializer passed in, so an assertion can tell which
     * initializer ran.
     */
    class Named(val name: String?) : ViewModel()
    /**
     * No initializer is ever registered for Other, which drives the rejection case.
     */
    class Other : ViewModel()
    /**
     * The key the second initializer reads from the creation extras.
     */
    object NameKey : CreationExtras.Key<String>

    @Test
    fun viewModelFactoryCreatesRegisteredModelFromExtras() {
        val builder = InitializerViewModelFactoryBuilder()
        builder.addInitializer(Named::class) { Named("first") }
        /**
         * A second initializer for the same class; the assertion below expects this one, which
         * reads NameKey, to be the one used.
         */
        builder.addInitializer(Named::class) { Named(it[NameKey]) }
        val factory = builder.build()
        /**
         * base holds NameKey = "Tokyo"; wrapping it in a new MutableCreationExtras makes the
         * lookup go through the copy.
         */
        val base = MutableCreationExtras().apply { set(NameKey, "Tokyo") }
        // extras copied from others keep their values; the last initializer for a class is used
        assertEquals("Tokyo", factory.create(Named::class.java, MutableCreationExtras(base)).name)
        /**
         * Other was never registered, so create is expected to throw IllegalArgumentException.
         */
        assertThrows(IllegalArgumentException::class.java) { factory.create(Other::class.java, base) }
    }

    @Test
    fun topicsRequestBuilderAndResponseRules() {
        // Building without an SDK name must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TopicsRequest.TopicsRequestBuilder().build() }
        val built = TopicsRequest.TopicsRequestBuilder().setAdsSdkName("sdk").build()
        // The built request equals one with shouldRecordObservation true, so the builder defaults
        // recording to on; the one-argument constructor below gives an unequal request, so its
        // default differs.
        assertEquals(TopicsRequest("sdk", true), built)
        assertEquals(TopicsRequest("sdk", true).hashCode(), built.hashCode())
        assertFalse(TopicsRequest("sdk") == built)
        // a and b differ only in their third field.
        val a = Topic(1, 2, 3)
        val b = Topic(1, 2, 4)
        // Responses are equal regardless of topic order, and a Topic built separately with the
        // same fields counts as the same topic.
        assertEquals(TopicsResponse(listOf(a, b)), TopicsResponse(listOf(b, Topic(1, 2, 3))))
        // hashCode must also ignore order, otherwise the reversed list would not be found in the
        // hash set.
        assertTrue(TopicsResponse(listOf(b, a)) in hashSetOf(TopicsResponse(listOf(a, b))))
        assertFalse(TopicsResponse(listOf(a)) == TopicsResponse(listOf(a, b)))
    }

    @Test
    fun handledFailureFlipsOnce() {
        val failure = HandledFailure(RuntimeException("x"))
        assertFalse(failure.isHandled)
        // The first markHandled returns true because it flipped the flag; the second returns false
        // because the flag was already set.
        assertTrue(failure.markHandled())
        assertFalse(failure.markHandled())
        assertTrue(failure.isHandled)
        // Created with handled = true, even the first markHandled returns false.
        assertFalse(HandledFailure(RuntimeException("y"), handled = true).markHandled())
    }

    /**
     * Records every resumeWith call, so a test can see how many times a receiver resumed it and
     * with what.
     */
    private class Recorder<T> : Continuation<T> {
        val results = mutableListOf<Result<T>>()
        override val context: CoroutineContext = EmptyCoroutineContext
        override fun resumeWith(result: Result<T>) { results += result }
    }

    @Test
    fun outcomeReceiverResumesContinuationOnce() {
        val ok = Recorder<String>()
        val receiver: OutcomeReceiver<String, Exception> = ok.asOutcomeReceiver()
        // Only the first callback may reach the continuation; the later onError and onResult must
        // be dropped, leaving one success.
        receiver.onResult("a")
        receiver.onError(IllegalStateException())
        receiver.onResult("b")
        assertEquals(listOf(Result.success("a")), ok.results)
        val failed = Recorder<String>()
        val error = IllegalStateException("no")
        val second: OutcomeReceiver<String, Exception> = failed.asOutcomeReceiver()
        // Error first: the failure is delivered and the late result is ignored.
        second.onError(error)
        second.onResult("late")
        assertEquals(listOf(Result.failure<String>(error)), failed.results)
    }

    /** A collection whose size disagrees with what its iterator yields. */
    private class Lying(private val items: List<String>, override val size: Int) : AbstractCollection<String>() {
        /**
         * The iterator yields items whatever size claims, so a helper that trusted size over
         * iteration would give wrong arrays.
         */
        override fun iterator() = items.iterator()
    }

    @Test
    fun runtimeIteratorArraysReferencesAndLambdaText() {
        val it = ArrayIterator(arrayOf("a"))
        assertEquals("a", it.next())
        // After the single element, next throws NoSuchElementException and hasNext stays false.
        assertThrows(NoSuchElementException::class.java) { it.next() }
        assertFalse(it.hasNext())

        val abc = listOf("a", "b", "c")
        // collectionToArray follows the iterator, not size: a claimed size of 5 with two items
        // gives two elements, size 1 with three items gives all three, and size 3 with no items
        // gives an empty array.
        assertArrayEquals(arrayOf<Any?>("a", "b"), Lying(listOf("a", "b"), 5).collectionToArray())
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), Lying(abc, 1).collectionToArray())
        assertEquals(0, Lying(emptyList(), 3).collectionToArray().size)
        // big has five slots; the three items are written into it in place, the slot after them
        // becomes null and the last "x" is left.
        val big = arrayOf<String?>("x", "x", "x", "x", "x")
        assertSame(big, abc.collectionToArray(big))
        assertArrayEquals(arrayOf("a", "b", "c", null, "x"), big)
        // small has one slot, so a new String-typed array holding all three is returned and small
        // keeps its null.
        val small = arrayOfNulls<String>(1)
        val grown = abc.collectionToArray(small)
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
        assertNull(small[0])
        // used has two slots but the iterator yields three, so a three-element result comes back;
        // with an empty list the result's first slot is null.
        val used = arrayOf<String?>("x", "x")
        assertArrayEquals(arrayOf("a", "b", "c"), Lying(abc, 2).collectionToArray(used))
        assertNull(emptyList<String>().collectionToArray(used)[0])

        // Equality and hashCode depend only on the Java class: "m1" against "m2" makes no
        // difference, while a different class is unequal.
        val ref = ClassReference(String::class.java, "m1")
        assertEquals(ref, ClassReference(String::class.java, "m2"))
        assertEquals(ref.hashCode(), ClassReference(String::class.java, "m2").hashCode())
        assertFalse(ref == ClassReference(Int::class.java, "m1"))

        // A Lambda of arity 1 with a String parameter and Int result; toString is expected to
        // render the Function1 signature with boxed Java type names.
        val lambda = object : Lambda<Int>(1), (String) -> Int {
            override fun invoke(p1: String) = p1.length
        }
        assertEquals("Function1<java.lang.String, java.lang.Integer>", lambda.toString())
    }

    @Test
    fun defaultRandomDrawsFromThePerThreadRandom() {
        // The cast exposes impl, which returns the same instance on one thread and a different one
        // on another.
        val source = j8.Random.defaultRandom as j8.PerThreadRandom
        val mine = source.impl()
        assertSame(mine, source.impl())
        var other: java.util.Random? = null
        Thread { other = source.impl() }.apply { start(); join() }
        assertNotSame(mine, other)
        // Seeding this thread's instance with 42 makes Random.Default match a fresh
        // java.util.Random(42) draw for draw, so Default draws from the calling thread's instance.
        mine.setSeed(42)
        val expected = java.util.Random(42)
        assertEquals(expected.nextInt(), j8.Random.Default.nextInt())
        assertEquals(expected.nextInt(10), j8.Random.Default.nextInt(10))
    }
}

/** Stands in for the AdServices topics service: answers from [answer] and keeps the request. */
@Implements(TopicsManager::class)
class ShadowTopicsManager {
    companion object {
        /**
         * Kept in the companion so a test can preset the reply and read back the last request;
         * shared by every instance and cleared in tearDown.
         */
        var answer: Result<GetTopicsResponse>? = null
        var request: GetTopicsRequest? = null
    }

    @Implementation
    fun getTopics(req: GetTopicsRequest, executor: Executor, receiver: OutcomeReceiver<GetTopicsResponse, Exception>) {
        // The request is kept before the reply runs, so tests can check the fields the provider
        // passed in.
        request = req
        // The reply runs on the caller's executor; answer must be set first or !! throws, and a
        // failure is cast because onError takes an Exception.
        executor.execute {
            answer!!.fold({ receiver.onResult(it) }, { receiver.onError(it as Exception) })
        }
    }
}

/** Helper packages that need Android: Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTopicsManager::class])
class HelperPackagesAndroidTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes the static AD_SERVICES_EXTENSION_INT field by reflection, which changes the provider
     * TopicsProvider.create returns.
     */
    private fun setAdServicesVersion(version: Int) =
        ReflectionHelpers.setStaticField(SdkExtensions::class.java, "AD_SERVICES_EXTENSION_INT", version)

    @After
    fun tearDown() {
        // These static values would otherwise carry into the next test.
        setAdServicesVersion(0)
        ShadowTopicsManager.answer = null
        ShadowTopicsManager.request = null
    }

    @Test
    fun topicsProviderPicksByExtensionVersionAndConvertsTheResponse() {
        // With version 0 no provider is created; 4 gives TopicsProviderV4 and 6 gives
        // TopicsProviderV5.
        assertNull(TopicsProvider.create(app))
        setAdServicesVersion(4)
        val v4 = TopicsProvider.create(app)!!
        assertTrue(v4 is TopicsProviderV4)
        setAdServicesVersion(6)
        val v5 = TopicsProvider.create(app)!!
        assertTrue(v5 is TopicsProviderV5)

        // Platform topics (7, 8, 9) and (7, 8, 10) should come back as equal app-level Topic
        // values.
        ShadowTopicsManager.answer = Result.success(GetTopicsResponse.Builder(listOf(PlatformTopic(7, 8, 9), PlatformTopic(7, 8, 10))).build())
        val request = TopicsRequest("sdk", shouldRecordObservation = false)
        val response = runBlocking { v5.fetchTopics(request) }
        assertEquals(TopicsResponse(listOf(Topic(7, 8, 9), Topic(7, 8, 10))), response)
        // The V5 provider passes both the SDK name and the false record flag on to the platform
        // request.
        assertEquals("sdk", ShadowTopicsManager.request!!.adsSdkName)
        assertFalse(ShadowTopicsManager.request!!.shouldRecordObservation())
        // V4 passes only the SDK name, so the platform default (record) stays
        runBlocking { v4.fetchTopics(request) }
        assertTrue(ShadowTopicsManager.request!!.shouldRecordObservation())

        // A failed answer surfaces through runBlocking as the same exception type with the same
        // message.
        val error = IllegalStateException("no service")
        ShadowTopicsManager.answer = Result.failure(error)
        val thrown = assertThrows(IllegalStateException::class.java) { runBlocking { v5.fetchTopics(request) } }
        assertEquals("no service", thrown.message)
    }

    @Test
    fun processInfoListsSameUidProcessesAndFindsTheCurrentOne() {
        val am = app.getSystemService(ActivityManager::class.java)
        // Fixes the current pid and process name so the lookup matches pid 4321 and the fallback
        // has a known name.
        ShadowProcess.setPid(4321)
        ShadowProcess.setProcessName("com.selvetor.atlas:fallback")
        fun info(name: String, pid: Int, uid: Int) = RunningAppProcessInfo(name, pid, null).apply {
            this.uid = uid
            importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
        val uid = app.applicationInfo.uid
        // Three entries: the app's default process at 4321, a remote one at 99, and an entry with
        // another uid that reuses pid 4321.
        shadowOf(am).setProcesses(listOf(
            info(app.applicationInfo.processName, 4321, uid), info("com.selvetor.atlas:remote", 99, uid), info("other", 4321, uid + 1)))
        val same = ProcessInfoHelper.getSameUidProcesses(app)
        // Only same-uid entries are listed, in input order; isDefaultProcess is true only for the
        // one named like applicationInfo.processName.
        assertEquals(listOf(4321, 99), same.map { it.pid })
        assertEquals(listOf(true, false), same.map { it.isDefaultProcess })
        // The current process is the same-uid entry with pid 4321, so the other-uid entry with
        // that pid is not chosen.
        val current = ProcessInfoHelper.findCurrentProcess(app)
        assertEquals(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, current.importance)
        assertTrue(current.isDefaultProcess)

        // With no processes listed, the fallback takes its name and pid from ShadowProcess and has
        // importance 0.
        shadowOf(am).setProcesses(emptyList())
        val fallback = ProcessInfoHelper.findCurrentProcess(app)
        assertEquals(listOf("com.selvetor.atlas:fallback", 4321, 0), listOf(fallback.processName, fallback.pid, fallback.importance))
    }

    @Test
    fun sdkGatedDelegateGivesModernStrategyOn35() {
        // Under this runner's SDK level the delegate is expected to create a ModernStrategy.
        assertTrue(SdkGatedDelegate().create() is ModernStrategy)
    }

    @Test
    fun bundleHelpersStoreAndReplaceValues() {
        val bundle = Bundle()
        val binder = Binder()
        // A second putBinder under the same key replaces the first, so getBinder returns the later
        // binder.
        k0.BundleBinderHelper.putBinder(bundle, "b", Binder())
        k0.BundleBinderHelper.putBinder(bundle, "b", binder)
        k0.BundleSizeHelper.putSize(bundle, "s", Size(1, 2))
        k0.BundleSizeHelper.putSizeF(bundle, "f", SizeF(1.5f, 2.5f))
        assertSame(binder, bundle.getBinder("b"))
        assertEquals(Size(1, 2), bundle.getSize("s"))
        assertEquals(SizeF(1.5f, 2.5f), bundle.getSizeF("f"))
    }
}
