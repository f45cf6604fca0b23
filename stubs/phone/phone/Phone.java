/*
 * Plays the phone's part for the start and the tests, as the device and its system would, and no
 * more: it installs the stand-in music app (package and provider) with the sample library, starts
 * the stand-in servers, registers the stand-in billing service, runs what the app queued
 * (WorkManager work as the clock advances, JobIntentService jobs, which Robolectric's job
 * scheduler only records), and after each test clears the process's static state as a new
 * process would start without it.
 * Used as a JUnit rule: @Rule public final Phone phone = new Phone();
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.zalbebex.android.musicmate.activities.MainActivity;
import com.zalbebex.android.musicmate.activities.SplashActivity;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class Phone implements TestRule {
    public static final File DATA = new File("stubs/data");
    public static final String MUSIC_PACKAGE = "com.google.android.music";
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    public MusicLibrary library;

    /** The stand-in music app with the sample library, the servers and the billing service. */
    public MusicLibrary install() {
        return install(MusicLibrary.load(new File(DATA, "library.json")), new BillingService());
    }

    public MusicLibrary install(MusicLibrary musicLibrary, BillingService billing) {
        Application app = RuntimeEnvironment.getApplication();
        library = musicLibrary;
        PackageInfo info = new PackageInfo();
        info.packageName = MUSIC_PACKAGE;
        info.versionName = library.version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MUSIC_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);

        ProviderInfo provider = new ProviderInfo();
        provider.authority = MusicAppProvider.AUTHORITY;
        provider.packageName = MUSIC_PACKAGE;
        MusicAppProvider.sLibrary = library;
        Robolectric.buildContentProvider(MusicAppProvider.class).create(provider);

        try {
            Servers.start(DATA);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stand-in servers", e);
        }

        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()), billing);
        return library;
    }

    /** Opens the launcher, follows it to MainActivity and lets what the app queued run. */
    public ActivityController<MainActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("SplashActivity opened nothing");
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        runQueued();
        return main;
    }

    /**
     * Runs the main thread, advancing the clock, and what the app queued, until nothing is left
     * for a while.
     */
    public void runQueued() {
        Application app = RuntimeEnvironment.getApplication();
        int quiet = 0;
        for (int round = 0; round < 3000 && quiet < 15; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean busy = runJobs(app) | workPending(app);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = busy ? 0 : quiet + 1;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean workPending(Application app) {
        try {
            WorkQuery query = WorkQuery.Builder.fromStates(Arrays.asList(
                    WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfos(query).get();
            return !infos.isEmpty();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs each JobIntentService job that the app enqueued, as the job scheduler would. */
    private static boolean runJobs(Application app) {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            try {
                Class<?> type = Class.forName(job.getService().getClassName());
                if (!JobIntentService.class.isAssignableFrom(type)) {
                    continue;
                }
                scheduler.cancel(job.getId());
                runJobIntentService(type.asSubclass(JobIntentService.class), new Intent().setComponent(job.getService()));
                ran = true;
            } catch (Exception e) {
                throw new IllegalStateException("Job " + job.getService() + " failed", e);
            }
        }
        return ran;
    }

    private static void runJobIntentService(Class<? extends JobIntentService> type, Intent intent) throws Exception {
        ServiceController<? extends JobIntentService> controller = Robolectric.buildService(type, intent).create();
        Method work = type.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                work.invoke(controller.get(), intent);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        worker.join();
        controller.destroy();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    startProcess();
                    base.evaluate();
                } finally {
                    endProcess();
                }
            }
        };
    }

    /** Creates the app's content providers, as the system does when it starts the process. */
    private static void startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers) {
            Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    /** Clears the static state that a new process would start without. */
    private static void endProcess() throws Exception {
        setStatic("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
        setStatic("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        setStatic("androidx.startup.AppInitializer", "sInstance", null);
        setStatic("com.zalbebex.android.musicmate.util.Persistence", "sPrefs", null);
        setStatic("com.zalbebex.android.musicmate.content.MusicContentProvider", "sDb", null);
        setStatic("com.zalbebex.android.musicmate.App", "sArtCache", null);
        setStatic("com.zalbebex.android.musicmate.App", "sGPMAccount", null);
        setStatic("com.zalbebex.android.musicmate.App", "isLimited", true);
        MusicAppProvider.sLibrary = null;
    }

    private static void setStatic(String className, String fieldName, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
