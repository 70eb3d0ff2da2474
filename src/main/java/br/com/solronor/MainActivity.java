/*
 * Start-up screen: it sets the storage paths that Cache uses, shows a loading image, and listens
 * for "ATTRACTIVE_RECEIVER" broadcasts carrying a status text or a result command. Start-up goes
 * through the asynchronous security-provider install. Its success, failure and exception paths all
 * call initStorageAndStart, which creates the folders. Then, if a configuration is stored, it
 * starts AttractiveService after two seconds; if not, it opens ConfigActivity. A launch carrying a
 * "cmd" extra first waits five minutes on a countdown. A "login" result opens configuration, and
 * "play" or "updating_process" switch to PlayerActivity.
 */
package br.com.solronor;

import util.AppLog;
import util.ErrorReporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.security.ProviderInstaller;

import java.io.File;

import app.cache.Cache;
import app.cache.FullscreenActivity;
import app.cache.LocalDatabase;
import app.cache.ServerClock;

public class MainActivity extends FullscreenActivity implements ProviderInstaller.ProviderInstallListener {
  /**
   * Registered in onCreate and unregistered in onDestroy. Status text and commands from the
   * service arrive through it.
   */
  public StatusReceiver statusReceiver;

  public static final int defaultFlag;

  static {
    defaultFlag = 0;
  }


  @Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Define diretórios
		// Must be set before any Cache access. Every path ends in "/" because file names are
		// appended directly.
		Cache.dataDir = Environment.getExternalStoragePublicDirectory("SignageApp").toString()+"/";
		Cache.modulesDir = Cache.dataDir+"modules/";
		Cache.songsDir = Cache.dataDir + "songs/";

		// Inicia Aplicação
		AppLog.log("Tela Inicial=====================================================================================================");
		// Only intents with this action and the default category reach StatusReceiver.
		IntentFilter statusIntentFilter = new IntentFilter("ATTRACTIVE_RECEIVER");
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registra Receptor de Mensagens
		statusReceiver = new StatusReceiver();
		registerReceiver(statusReceiver, statusIntentFilter);

		// Inicializa Loading
		String loadingFile = Cache.getLoadingFile();
		Bitmap bmp = null;
		// An empty loading-file name skips decoding, and a null bitmap falls back to the bundled
		// drawable.
		if (loadingFile.length() > 0) {
		  bmp = Cache.loadBitmap(loadingFile);
		}
    ImageView img = findViewById(R.id.imageView1);
		if (bmp == null) {
		  try {
        img.setBackgroundResource(R.drawable.loading);
        AppLog.log("loading: imagem padrao");
      } catch (Exception e) {
        ErrorReporter.report(e, new StringBuilder().append("loading: ").append(loadingFile).append(" ERROR: "));
      }
      TextView label = findViewById(R.id.textView1);
      // The label is set to white only when the default image is shown.
      label.setTextColor(Color.parseColor("#ffffff"));
    } else {
      try {
        img.setImageBitmap(bmp);
        AppLog.log("loading: " + loadingFile + " (" + new ServerClock(getApplicationContext()).formatDate("datetime", Cache.getDateLoading()) + ")");
      } catch (Exception e) {
        ErrorReporter.report(e, new StringBuilder().append("loading: ").append(loadingFile).append(" ERROR: "));
      }
		}

    Intent intent = getIntent();
    if (intent != null && intent.hasExtra("cmd")) {
      CountDownTimer timer;
      // A 300000 ms (five-minute) countdown ticking each second, so the message counts down from
      // about 300 seconds before the normal start chain runs.
      long interval = 300_000, step = 1000;

      timer = new CountDownTimer(interval, step) {
        @Override
        public final void onTick(long millisUntilFinished) {
          showStatus("Playlist Vazia!\n"+"Tentaremos novamente em "+millisUntilFinished / 1000+" segundos");
        }
        @Override
        public final void onFinish() {
          showStatus("Carregando...");
          installSecurityProvider();
        }
      };
      timer.start();
    } else {
      installSecurityProvider();
    }
	}

	public final void installSecurityProvider() {
    try {
      // The result arrives later through onProviderInstalled or onProviderInstallFailed. Both
      // continue to initStorageAndStart, so start-up never depends on the install succeeding.
      ProviderInstaller.installIfNeededAsync(getApplicationContext(), this);
    } catch (Exception e) {
      AppLog.log("ERROR ProviderInstaller: " + e.getMessage());
      initStorageAndStart();
    }
  }

	public final void initStorageAndStart() {
    // With the step equal to the interval, the timer just waits 2000 ms and then calls onFinish
    // once.
    long interval = 2_000, step = interval;
    Context context = getApplicationContext();

    // Marca a pasta de relatórios para exclusão
    File reports = new File(Cache.dataDir + "reports/");
    reports.deleteOnExit();

    // Cria Estrutura de Pastas
    File modulesPath = new File(Cache.modulesDir);
    if(!modulesPath.exists()) {
      String status;
      if(modulesPath.mkdirs()) {
        status = "Diretório criado: \""+modulesPath.getName()+"\"";
      } else {
        status = "Não foi possível criar o diretório: \""+modulesPath.getAbsolutePath()+"\"";
      }
      AppLog.log(status);
    }

    File songsPath = new File(Cache.songsDir);
    if(!songsPath.exists()) {
      String status;
      if(songsPath.mkdirs()) {
        status = "Diretório criado: \"" + songsPath.getName() + "\"";
      } else {
        status = "Não foi possível criar o diretório: \"" + songsPath.getName() + "\"";
      }
      AppLog.log(status);
    }
    // Lê configurações
    boolean configured = false;
    try {
      // A database error leaves configured false, so the configuration screen opens instead of the
      // service.
      configured = (new LocalDatabase(context).getConfig() != null);
    } catch (Exception e) {
      ErrorReporter.report(e, new StringBuilder("ERROR DB: "));
    }

    if (configured) {
      // Já Configurado, iniciar sistema
      new CountDownTimer(interval, step) {
        @Override
        public final void onFinish() {
          try {
            Context context = MainActivity.this;
            // The service is started with action "ATTRACTIVE_SERVICE" and cmd "start". The
            // activity stays up until a result broadcast replaces it.
            Intent serviceIntent = new Intent("ATTRACTIVE_SERVICE", null, context, AttractiveService.class);
            serviceIntent.putExtra("cmd", "start");
            context.startService(serviceIntent);
          } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("Erro ao Iniciar(Command()): "));
          }
        }

        @Override
        public final void onTick(long l) {
        }
      }.start();
    } else {
      // Configurar
      openConfig();
    }
  }

  @Override
  public final void onProviderInstalled() {
    initStorageAndStart();
  }

  @Override
  public final void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
    initStorageAndStart();
  }

  public final void showStatus(String status) {
    TextView txt = findViewById(R.id.textView1);
    // Identical text is neither set nor logged again, so countdown ticks with the same message do
    // not fill the log.
    if(!txt.getText().equals(status)) {
      txt.setText(status);
      AppLog.log(status);
    }
  }

  public final void openConfig() {
    // Finishes this screen with no transition animation before ConfigActivity starts.
    finish();
    overridePendingTransition(0, 0);
    Intent intent = new Intent(getBaseContext(), ConfigActivity.class);
    startActivity(intent);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    unregisterReceiver(statusReceiver);
    // Hands this activity to Cache on the handler's next turn, after onDestroy has finished.
    handler.post(() -> Cache.setActivity(MainActivity.this));
  }

  public final class StatusReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      try {
        // A non-empty "msg" takes precedence, and "result" is read only when there is no message.
        String msgStatus = intent.hasExtra("msg") ? intent.getStringExtra("msg") : "";
        if (!msgStatus.isEmpty()) {
          showStatus(msgStatus);
        } else {
          String result = intent.hasExtra("result") ? intent.getStringExtra("result") : "";
          AppLog.log("CMD: " + result);
          if (result.equals("login")) {
            // abre configuração
            openConfig();
          } else if (result.equals("play") || result.equals("updating_process")) {
            // inicia player
            startActivity(new Intent(getBaseContext(), PlayerActivity.class));
            overridePendingTransition(0, 0);
            finish();
          }
        }
      } catch (Exception e) {
        ErrorReporter.report(e, new StringBuilder("ERROR AttractiveReceiver.onReceive(): "));
      }
    }
  }
}
