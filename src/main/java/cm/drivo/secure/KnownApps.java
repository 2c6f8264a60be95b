/*
 * Fixed package-name arrays that the integrity checks match against by exact string equality.
 * installed() probes AUTOCLICK, HOOK, ROOT and MOCK in that order, so array order sets the order
 * of reported names; activeMockApps() walks MOCK again to check each installed one's mock-location
 * op. accessibility() uses AUTOCLICK to name a service and SCREEN_READERS to drop it from the
 * list. An entry must be the exact package id to ever match.
 */
package cm.drivo.secure;

/**
 * Package lists of known apps used by the local integrity checks.
 */
final class KnownApps {
    private KnownApps() {}

    /** Root managers. */
    static final String[] ROOT = {
        "com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.huskydg.magisk",
        "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su",
        "com.thirdparty.superuser", "com.kingroot.kinguser", "com.kingo.root",
        "me.weishu.kernelsu", "me.bmax.apatch",
    };

    /** Hooking frameworks. */
    static final String[] HOOK = {
        "de.robv.android.xposed.installer", "org.lsposed.manager", "org.meowcat.edxposed.manager",
        "io.va.exposed", "com.saurik.substrate", "me.weishu.exp",
    };

    /** Accessibility auto-clickers. */
    static final String[] AUTOCLICK = {
        "com.truedevelopersstudio.automatictap.autoclicker", "com.autoclicker.clicker",
        "com.x0.strai.secondfrep", "com.x0.strai.frep", "com.cygery.repetitouch.free",
        "com.cygery.repetitouch.pro", "com.github.uiautomator", "com.ksk.autoclicker",
        "com.zjh.autoclicker", "simplehat.clicker", "com.wakdev.autoclicker",
        "com.tafayor.autoclicker",
    };

    /**
     * Screen readers and other assistive accessibility services; they are skipped when enabled
     * accessibility services are listed.
     */
    static final String[] SCREEN_READERS = {
        "com.google.android.marvin.talkback", "com.android.talkback",
        "com.samsung.android.accessibility.talkback", "com.samsung.accessibility",
        "com.google.android.apps.accessibility.voiceaccess",
        "com.google.android.accessibility.switchaccess",
        "com.android.switchaccess", "com.google.android.accessibility.soundamplifier",
        "com.google.audio.hearing.visualization.accessibility.scribe",
    };

    /** Mock-location apps. */
    static final String[] MOCK = {
        "com.lexa.fakegps", "com.incorporateapps.fakegps.fre", "com.blogspot.newapphorizons.fakegps",
        "com.theappninjas.gpsjoystick", "com.theappninjas.fakegpsjoystick",
        "com.gsmartstudio.fakegps", "com.evezzon.fakegps", "com.rosteam.gpsemulator",
        "ru.gavrikov.mocklocations", "com.just4funtools.fakegpslocationprofessional",
        "com.divi.fakeGPS", "com.usefullapps.fakegpslocationpro",
        "com.hola.gpslocation", "com.fakegps.mock",
        "com.marlon.floating.fake.location", "com.locationchanger", "com.mock.location",
    };
}
