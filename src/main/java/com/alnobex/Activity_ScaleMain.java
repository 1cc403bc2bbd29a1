/*
 * Runs the main scale screen. It connects to one scale over Bluetooth or Ethernet, shows the
 * weight and unit the scale reports along with its stability, zero, net/gross and battery
 * indicators, and offers zero, tare, clear, manual tare and save actions. LoadScale builds a Scale
 * from App.Settings and registers scale_listener, which receives each reply together with the
 * command that caused it and posts every screen change through _handler. Button handlers only send
 * command strings, and the matching reply in Received decides what happens next, so _manualTare,
 * _alibiMemory and _saveData are set in one callback and read in a later one. A failed connection,
 * or a run of failed replies, opens a dialog offering retry, exit or choosing another scale.
 */
package com.alnobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syntweb.communication.BluetoothUtils;
import com.syntweb.communication.ClassALIM;
import com.syntweb.communication.ClassGTLD;
import com.syntweb.communication.ClassREAD;
import com.syntweb.communication.Commands;
import com.syntweb.communication.Enums;
import com.syntweb.communication.Scale;
import com.syntweb.communication.Utils;
import com.syntweb.communication.WifiUtils;
import com.tcp_develop.R;
import com.tcp_develop.Tare;

public class Activity_ScaleMain extends Activity {
    /**
     * Vibration lengths in milliseconds passed to Vibrate: the short one for ordinary button
     * presses, the longer one for the long press that opens manual tare entry.
     */
    private final int SMALL_VIBRATION = 80;
    private final int NORMAL_VIBRATION = 150;

    /**
     * Sentinel meaning no manual tare is pending. Received compares _manualTare against it, so a
     * typed tare of exactly -999999 would be taken as no tare and never sent.
     */
    private final float NO_MANUAL_TARE = -999999;

    /**
     * Replaced on every RunCommunication, and most handlers call it without a null check, so it
     * must be built before any button or callback runs.
     */
    private Scale _scale = null;                                // Per gestire la comunicazione con la bilancia
    /**
     * Pending manual tare, set by the tare list dialog or the long press on TARE. It is sent with
     * the next weight reply and then reset to NO_MANUAL_TARE, so each value goes out once.
     */
    private float _manualTare = NO_MANUAL_TARE;                 // Tara manuale da inserire
    /**
     * Set only from the answer to the alibi query sent after connecting; it decides whether Save
     * sends PID or REXT.
     */
    private boolean _alibiMemory = false;                       // Se la bilancia utilizza la memoria alibi
    /**
     * Counts ReceivedError calls since the last reply. Received and RunCommunication reset it, and
     * reaching 5 ends the connection.
     */
    private int _communicationError = 0;                        // Per determinare l'errore di comunicazione con la bilancia
    /**
     * Weighing held while the description dialog is open; the dialog's close callback reads it
     * back to save it.
     */
    private SaveData _saveData = null;                          // Per salvare i dati salvati

    /**
     * Created along with the activity on the main thread, so every posted Runnable runs there;
     * scale callbacks use it for all view changes.
     */
    private Handler _handler = new Handler();

    private AlertDialog dialogAskReconnection = null;              // Chiedo all'utente se vuole riconnettersi alla bilancia
    private ProgressDialog dialogConnecting = null;                 // Mostro all'utente che sto cercando di connettere
    private ProgressDialog dialogSaving = null;                     // Mostro all'utente che sto salvando i dati

    private TextView lblWeight = null;
    private TextView lblUM = null;
    private ImageView lblLCD_Zero, lblLCD_Stability, lblLCD_Net, lblLCD_Gross, lblLCD_Battery = null;

    private Button btnZero, btnTare = null;
    private Button btnManualTare = null;
    private Button btnSave, btnShowSaved = null;
    private Button btnClear = null;

    // Ricarico il layout e i componenti dell'interfaccia
    private void RefreshDesigner() {
        // Setting the layout again replaces every view, so InitDesigner must run right after to
        // rebind the fields and listeners. It also rebuilds the three dialogs.
        setContentView(R.layout.activity_mobile);
        InitDesigner();

        // Resto sempre acceso...
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Inizializzo tutti i componenti da usare
    private void InitDesigner() {
        lblWeight = (TextView) findViewById(R.id.lblValue);
        lblUM = (TextView) findViewById(R.id.lblUM_manual_tares);
        lblLCD_Zero = (ImageView) findViewById(R.id.lblLCD_Zero);
        // The stability field is bound to the unstable symbol, which is shown while the weight is
        // not stable.
        lblLCD_Stability = (ImageView) findViewById(R.id.lblLCD_Unstable);
        lblLCD_Net = (ImageView) findViewById(R.id.lblLCD_Net);
        lblLCD_Gross = (ImageView) findViewById(R.id.lblLCD_Gross);
        lblLCD_Battery = (ImageView) findViewById(R.id.lblLCD_Battery);

        btnZero = (Button) findViewById(R.id.btnZero);
        btnTare = (Button) findViewById(R.id.btnTare);
        btnManualTare = (Button) findViewById(R.id.btnManualTares);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnShowSaved = (Button) findViewById(R.id.btnShow);
        btnClear = (Button) findViewById(R.id.btnClear);

        // Mostro il caricamento durante il tentativo di connessione alla bilancia
        dialogConnecting = new ProgressDialog(this);
        // Shown by ConnectionStart and dismissed in ConnectectionEnd whatever the outcome.
        dialogConnecting.setIndeterminate(true);
        dialogConnecting.setMessage(getResources().getString(R.string.connecting));
        dialogConnecting.setCanceledOnTouchOutside(false);
        dialogConnecting.setCancelable(false);
        // The user cannot cancel this dialog, so the listener runs only if code cancels it.
        dialogConnecting.setOnCancelListener(dialog_cancel);

        // Mostro il caricamento durante il tentativo di salvataggio
        dialogSaving = new ProgressDialog(this);
        // Shown when Save is pressed, and cancelled as soon as a PID or REXT reply arrives.
        dialogSaving.setIndeterminate(true);
        dialogSaving.setMessage(getResources().getString(R.string.saving));
        dialogSaving.setCanceledOnTouchOutside(false);
        dialogSaving.setCancelable(false);

        // Chiedo all'utente cosa fare quando l'applicativo non riesce a connettersi
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(false);
        b.setTitle("");
        b.setMessage(R.string.act_main_scale_ask_reboot);
        // The three choices lead to dialog_ask_reconnection_retry (RunCommunication again),
        // dialog_ask_reconnection_cancel (closing the screen) and
        // dialog_ask_reconnection_change_scale (opening the scale setup screen).
        b.setNeutralButton(R.string.retry, dialog_ask_reconnection_retry);
        b.setNegativeButton(R.string.exit, dialog_ask_reconnection_cancel);
        b.setPositiveButton(R.string.act_main_scale_change_scale, dialog_ask_reconnection_change_scale);
        dialogAskReconnection = b.create();

        // Font LCD in landscape. Se fosse portrait utilizzo un font più stretto visivamente
        if (isLandscape())
            lblWeight.setTypeface(Typeface.createFromAsset(getAssets(), "7seg.ttf"));
        else
            lblWeight.setTypeface(Typeface.createFromAsset(getAssets(), "7segBis.ttf"));

        // Per le tre operazioni base (Zeor, Tara, Clear)
        btnZero.setOnClickListener(btnZero_click);
        btnTare.setOnClickListener(btnTare_click);
        // A long press on TARE opens numeric tare entry instead of taring. The handler returns
        // true, so the short click does not also fire.
        btnTare.setOnLongClickListener(btnTare_longclick);
        btnManualTare.setOnClickListener(btnManualTares_click);
        btnShowSaved.setOnClickListener(btnShowSaved_click);
        btnClear.setOnClickListener(btnClear_click);
        btnSave.setOnClickListener(btnSave_click);
    }

    // Per determinare se dispositivo e' in landscape o in portrait
    private boolean isLandscape() {
        // Read on each call, so after a rotation InitDesigner picks the font for the new
        // orientation.
        return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    // Quando la bilancia e' disconnessa, aggiorno tutta l'interfaccia
    private void RefreshDisconnectStatus() {
        // Called from ConnectionStart, from a failed connection and from every ReceivedError, so
        // it covers the time before any weight arrives and after replies stop.
        lblWeight.setText(getResources().getString(R.string.activity_mobile_no_connection));
        lblUM.setText("");

        // All indicators are shown and the battery is drawn full, so the display looks like an LCD
        // with every segment lit instead of keeping stale values.
        lblLCD_Battery.setVisibility(View.VISIBLE);
        lblLCD_Battery.setImageDrawable(getResources().getDrawable(R.drawable.lcd_batt3));
        lblLCD_Gross.setVisibility(View.VISIBLE);
        lblLCD_Net.setVisibility(View.VISIBLE);
        lblLCD_Stability.setVisibility(View.VISIBLE);
        lblLCD_Zero.setVisibility(View.VISIBLE);

        btnZero.setEnabled(false);
        btnTare.setEnabled(false);
        btnManualTare.setEnabled(false);
        btnSave.setEnabled(false);
        // Saved weights are read locally, so the list stays reachable without a scale while every
        // command button is disabled.
        btnShowSaved.setEnabled(true);
        btnClear.setEnabled(false);
    }

    // Aggiorno il peso
    private void RefreshWeight(ClassGTLD gtld) {
        // Runs on the main thread for each parsed weight reply. It also re-enables every button
        // that RefreshDisconnectStatus disabled, so the first good reading unlocks the screen.
        lblUM.setText(gtld.getWeigthUM().toString());

        // Only Stable and Unstable show a number, formatted with the decimals the scale reported.
        // Overload, Underload and Tilt show a text instead, and any other state leaves the
        // previous text on screen. Below, the stability icon is hidden only for Stable, so
        // overload, underload and tilt also show it.
        switch (gtld.getWeigthState()) {
            case Stable:
            case Unstable:
                lblWeight.setText(App.FormatNumber(gtld.getWeightValue(), gtld.getWeigthDecimals()));
                break;
            case Overload:
                lblWeight.setText(R.string.activity_mobile_over);
                break;
            case Underload:
                lblWeight.setText(R.string.activity_mobile_under);
                break;
            case Tilt:
                lblWeight.setText(R.string.activity_mobile_tilt);
                break;
            default:
                break;
        }

        // Aggiorno il peso con tutti i flag ricevuti
        if (gtld.getWeigthState() == Enums.eWeigthState.Stable)
            lblLCD_Stability.setVisibility(View.INVISIBLE);
        else
            lblLCD_Stability.setVisibility(View.VISIBLE);

        if (gtld.isLedON_Zero())
            lblLCD_Zero.setVisibility(View.VISIBLE);
        else
            lblLCD_Zero.setVisibility(View.INVISIBLE);

        // With the tare flag on, Net is shown and Gross hidden; otherwise the reverse, so exactly
        // one of the two is visible.
        if (gtld.isLedON_Tare()) {
            lblLCD_Net.setVisibility(View.VISIBLE);
            lblLCD_Gross.setVisibility(View.INVISIBLE);
        } else {
            lblLCD_Net.setVisibility(View.INVISIBLE);
            lblLCD_Gross.setVisibility(View.VISIBLE);
        }

        btnZero.setEnabled(true);
        btnTare.setEnabled(true);
        btnManualTare.setEnabled(true);
        btnSave.setEnabled(true);
        btnShowSaved.setEnabled(true);
        btnClear.setEnabled(true);
    }

    // Aggiorno lo stato della batteria
    private void RefreshBattery(ClassALIM alim) {
        // Maps the reported level onto four battery drawings. NoBattery hides the icon and any
        // other level leaves it unchanged; the caller filters out the Error level before posting.
        switch (alim.Level) {
            case Finish:
                lblLCD_Battery.setVisibility(View.VISIBLE);
                lblLCD_Battery.setImageDrawable(getResources().getDrawable(R.drawable.lcd_batt0));
                break;
            case Low:
                lblLCD_Battery.setVisibility(View.VISIBLE);
                lblLCD_Battery.setImageDrawable(getResources().getDrawable(R.drawable.lcd_batt1));
                break;
            case Medium:
                lblLCD_Battery.setVisibility(View.VISIBLE);
                lblLCD_Battery.setImageDrawable(getResources().getDrawable(R.drawable.lcd_batt2));
                break;
            case MaxPower:
                lblLCD_Battery.setVisibility(View.VISIBLE);
                lblLCD_Battery.setImageDrawable(getResources().getDrawable(R.drawable.lcd_batt3));
                break;
            case NoBattery:
                lblLCD_Battery.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    // Carico la bilancia da cui connettermi
    private void LoadScale() {
        // Cleared first, so a type matching neither case leaves no earlier Scale in the field.
        _scale = null;

        // Bilancia in bluetooth
        switch (App.Settings.CommunicationType) {
            case Bluetooth:
                // For Bluetooth, the IPAddress setting is passed as the remote device's hardware
                // address. For Ethernet, it is used together with Port.
                BluetoothDevice _dev = BluetoothUtils.getBluetoothAdapter().getRemoteDevice(App.Settings.IPAddress);
                _scale = new Scale(_dev);
                break;
            case Ethernet:
                _scale = new Scale(App.Settings.IPAddress, App.Settings.Port);
                break;
            default:
                break;
        }

        _scale.setDescripton("Scale 1");
        _scale.setDecimals(App.Settings.DecimalsScale);     // Per usare sempre i decimali della bilancia
        _scale.setUM(App.Settings.ScaleUM);                 // Per usare sempre l'unita' di misura della bilancia
        _scale.setTerminator(Scale.eTerminators.CrLf);
        // Registered before RunCommunication calls StartCommunication, so connection events and
        // replies all reach scale_listener.
        _scale.addListener(scale_listener);
    }

    // Per far partire la comunicazione con la bilancia
    private void RunCommunication() {
        // Ricarico i parametri di connessione della bilancia
        if (_scale != null)
            _scale.Dispose();           // Fermo la comunicazione in corso, se esiste
        _communicationError = 0;        // A new connection starts with no errors counted
        // The previous Scale is disposed and the count reset before a new Scale is built from the
        // current settings, so settings changed since the last connection are picked up.
        LoadScale();

        // Turns on the radio that matches the new scale's link before the connection starts.
        switch (_scale.getCommunicationType()) {
            case Bluetooth:
                BluetoothUtils.Switch(true);        // Attivo l'interfaccia del bluetooth
                break;
            case TCP_IP:
                WifiUtils.Switch(getApplicationContext(), true);
                break;
            default:
                break;
        }

        // This string is also the case Received matches for weight replies, so changing it means
        // changing that case too.
        _scale.StartCommunication("GTLD000101");
    }

    // Faccio vibrare il dispositivo
    private void Vibrate(final int ms) {
        // Posted to _handler, so callers on any thread get the vibration run on the main thread.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(ms);
            }
        });
    }

    // true = error - false = successfull
    private void SoundFeedback(boolean errorSound) {
        // Plays at full volume. A new generator is created for each sound.
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        // The alert tone marks a failed save or a rejected weighing; the intercept tone marks a
        // completed save.
        if (errorSound)
            tg.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
        else
            tg.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT);
    }

    // Salvo i dati del peso
    private void SaveDataWithFeedback(final SaveData sd) {
        // Writes the weighing to App.SAVE_FILE on the calling thread. It then posts either a toast
        // with the saved values and the success tone, or a failure toast and the error tone,
        // depending on the returned flag.
        if (sd.SaveOnFile(App.SAVE_FILE)) {
            // Salvataggio avvenuto con successo!
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.activity_mobile_saved) + "\r\n" + sd.toString(), Toast.LENGTH_SHORT).show();

                    // Segnale di salvataggio completato
                    SoundFeedback(false);
                }
            });
        } else {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Problema di salvataggio!
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.activity_mobile_no_data_saved), Toast.LENGTH_SHORT).show();

                    // Segnale di errore in fase di salvataggio
                    SoundFeedback(true);
                }
            });
        }
    }

    // Mostra il dialog per chiedere la descrizione della pesata
    private void OpenDialog_AskDescription(SaveData sd) {
        // Stored before the dialog is posted, because dialog_ask_description receives only the
        // text and reads the weighing from this field.
        _saveData = sd;

        _handler.post(new Runnable() {
            @Override
            public void run() {
                Dialog_AskDescription d = new Dialog_AskDescription();
                d.addListener(dialog_ask_description);
                d.showDialog(Activity_ScaleMain.this, sd);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must exist before communication starts, because the first callbacks write into
        // them.
        RefreshDesigner();
        RunCommunication();
    }

    @Override
    protected void onDestroy() {
        // Fermo il meccanismo di comunicazione
        _scale.StopCommunication();
        // Stop, then dispose. The same pair runs whenever onDestroy is invoked from the dialogs or
        // from OpenActivity.
        _scale.Dispose();

        super.onDestroy();
        // Ends the activity too, so choosing exit in the reconnection dialog closes the screen.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // RefreshDesigner reloads the layout and rebinds the views; the connection held in _scale
        // is not restarted, and the next weight reply fills the new views.
        super.onConfigurationChanged(newConfig);

        // Se giro lo schermo cambio il designer
        RefreshDesigner();
    }

    // Apre la activity per aggiungere una nuova bilancia
    // Oppure alla activity per configurare la bilancia
    // Oppure alla activity per visualizzare la lista dei pesi salvati
    private void OpenActivity(Class act) {
        // The extra tells the opened screen it was reached from this one. After starting it, this
        // screen stops its scale connection and closes.
        Intent _intent = new Intent(getApplicationContext(), act);
        _intent.putExtra("BACK TO MAIN", true);

        startActivity(_intent);

        // Chiudo tutto
        onDestroy();
        finish();
    }

    /**
     * Receives every connection event and reply from the Scale. Each UI change is posted to
     * _handler, while counters, flags and follow-up commands are handled directly in the callback.
     */
    private Scale.ScaleCommunicationListener scale_listener = new Scale.ScaleCommunicationListener() {
        @Override
        public void ConnectionStart() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the disconnected look, then overwrites the weight text with the
                    // waiting message while the progress dialog is up.
                    RefreshDisconnectStatus();
                    lblWeight.setText(getResources().getString(R.string.activity_mobile_wait));
                    dialogConnecting.show();
                }
            });
        }

        @Override
        public void ConnectectionEnd(final boolean connected) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // On success, the first command sent is the alibi query, whose answer sets
                    // _alibiMemory before any save. On failure, the reconnection dialog lets the
                    // user retry, leave or change scale.
                    dialogConnecting.dismiss();

                    // Connessione era riuscita: faccio partire la comunicazione con la bilancia
                    if (connected)
                        _scale.SendCommunicationCommand("ALRD00000-000000");           // Vedo se e' attativa la funzione ALIBI
                    else {
                        // Bilancia non risponde
                        RefreshDisconnectStatus();

                        // Ask to reconnect
                        dialogAskReconnection.show();
                    }
                }
            });
        }

        // Disconnection events are not used; the reconnect path is driven by ReceivedError and
        // ConnectectionEnd.
        @Override
        public void DisconnectionStart() {
        }

        @Override
        public void DisconnectionEnd(boolean disconnected) {
        }

        @Override
        public void Sent(byte[] buffer, String bufferString) {
            // Each sent command is logged with its text.
            Log.i("SENT    :", bufferString);
        }

        @Override
        public void ReceivedError() {
            // Ho ricevuto un errore in comunicazione -> lo conto
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each error blanks the display and disables the commands at once, even before
                    // the limit is reached.
                    RefreshDisconnectStatus();
                }
            });

            // Example: four errors in a row only refresh the display, and any reply in between
            // resets the count to 0. The fifth consecutive error disposes the scale and asks about
            // reconnecting.
            _communicationError++;

            // Dopo 5 errori consecutivi chiedo di riconnettersi
            if (_communicationError >= 5) {
                _scale.Dispose();

                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogAskReconnection.show();
                    }
                });
            }
        }

        @Override
        public void Received(byte[] buffer, String bufferString, final String command) {
            // Any reply counts as contact and clears the error run, even one that later fails to
            // parse.
            _communicationError = 0;        // Resetto l'errore di comunicazione in presenza di far ricevuta (buffer)

            switch (command) {
                // Weight reply: parse it, remember its decimals, send any pending manual tare,
                // request the battery level, then update the display.
                case "GTLD000101":
                    // PESO
                    final ClassGTLD _parser = new ClassGTLD(buffer);
                    // An unparsable weight reply is dropped with no display change and no battery
                    // request, and the log line at the end is skipped.
                    if (_parser.ParseError)
                        return;

                    // Quando ricevo il peso mi salvo i decimali da utilizzare
                    App.Settings.DecimalsScale = _parser.getWeigthDecimals();
                    App.Settings.ScaleDecimals = _parser.getWeigthDecimals();
                    // Both decimal settings take the value from each reply and are saved at once;
                    // LoadScale reads DecimalsScale for the next connection.
                    App.Settings.SaveSettings();

                    // Se c'e' una tara manuale diversa da NO_MANUAL_TARE, allora la inserisco
                    if (_manualTare != NO_MANUAL_TARE) {
                        // The tare is sent with the decimals from this same reply, then the
                        // sentinel is restored. The scale's answer comes back under a command
                        // starting with TMAN.
                        _scale.SendCommunicationCommand(Commands.CMD_TMAN(_manualTare, _parser.getWeigthDecimals()));
                        _manualTare = NO_MANUAL_TARE;
                    }

                    // Chiedo lo stato della batteria
                    _scale.SendCommunicationCommand("ALIM");

                    // Aggiorno il peso a video
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RefreshWeight(_parser);
                        }
                    });
                    break;
                case "ALIM":
                    // ALIM answers are trimmed and parsed. An Error level is ignored, so the
                    // battery icon keeps its last state.
                    bufferString = bufferString.trim();

                    final ClassALIM _alimParser = new ClassALIM(bufferString);
                    if (_alimParser.Level != ClassALIM.eBatteryLevel.Error)
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                RefreshBattery(_alimParser);
                            }
                        });
                    break;
                case "ALRD00000-000000":
                    // Alibi query answer: an empty answer, or one containing any of the three
                    // listed error codes, leaves alibi memory off; any other answer turns it on.
                    bufferString = bufferString.trim();
                    try {
                        if (bufferString.length() == 0)
                            throw new Exception("No answer");

                        if (bufferString.contains("ERR01"))
                            throw new Exception("No Alibi");

                        if (bufferString.contains("ERR03"))
                            throw new Exception("No Alibi");

                        if (bufferString.contains("ERR04"))
                            throw new Exception("No Alibi");

                        _alibiMemory = true;
                    } catch (Exception err) {
                        _alibiMemory = false;
                    }
                    break;
                case "REXT":
                case "PID":
                    bufferString = bufferString.trim();

                    // PID is sent when alibi memory is on and REXT otherwise. Each has its own
                    // parser, and a null result means the reply could not be read.
                    SaveData sd = command.equals("PID") ? SaveData.ParsePID(getApplicationContext(), bufferString) : SaveData.ParseREXT(getApplicationContext(), bufferString);

                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The saving dialog closes on any PID or REXT reply, before the checks
                            // below, whatever they decide.
                            dialogSaving.cancel();
                        }
                    });

                    // The checks run in order: unreadable data, unstable weight, then gross not
                    // above zero. Each ends with a toast and the error tone, and nothing is saved.
                    // A weighing that passes all three is either saved at once or held for the
                    // description dialog, depending on askDescriptionWeightsSaved.
                    if (sd == null) {
                        // Problema durante l'acquisizione dei dati
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.connection_error), Toast.LENGTH_SHORT).show();

                                SoundFeedback(true);
                            }
                        });
                        return;
                    }

                    if (!sd.isStable()) {
                        // Peso non stabile!
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.act_main_scale_unstable_weight), Toast.LENGTH_SHORT).show();

                                SoundFeedback(true);
                            }
                        });
                        return;
                    }

                    // Example: a stable reading with a gross of 0 or below is refused with the
                    // zero-weight message. Only a gross above 0 reaches saving.
                    if (sd.getGross() <= 0) {
                        // Peso per forza maggiore di zero -> controllo
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.act_main_scale_zero_weight), Toast.LENGTH_SHORT).show();
                                SoundFeedback(true);
                            }
                        });
                        return;
                    }

                    // SE ARRIVO QUI HO POSSIBILIOTA' DI SALVARE I DATI
                    if (App.Settings.askDescriptionWeightsSaved)
                        OpenDialog_AskDescription(sd);
                    else
                        SaveDataWithFeedback(sd);
                    break;
                case "ZERO":
                case "TARE":
                case "CLEAR":
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a ZERO reply shows "-ZERO-". The text stays until the next
                            // weight reply replaces it.
                            lblWeight.setText("-" + command.toUpperCase().trim() + "-");
                        }
                    });
                    break;
                case "READ":
                    bufferString = bufferString.trim();

                    // READ answers are parsed and the net value is shown with three decimals in
                    // eight characters, whatever decimals the scale uses; 12.5 becomes "  12.500".
                    final ClassREAD _readParser = new ClassREAD(bufferString);
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            lblWeight.setText(String.format("%8.3f", _readParser.getNet()));
                        }
                    });
                    break;
                // Manual tare commands carry their value, so no exact case can match them. Any
                // command starting with TMAN counts as a tare confirmation, and other replies are
                // only logged.
                default:
                    // Se e' una stringa -> vedo se era una tara manuale
                    if (command.startsWith("TMAN"))
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Tara manuale inserita!
                                lblWeight.setText("-TARE-");
                            }
                        });
                    break;
            }

            // Reached only by the cases that break; the early returns above skip it.
            Log.i("RECEIVED:", bufferString);
        }
    };

    private DialogInterface.OnCancelListener dialog_cancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the connecting dialog stops the connection and closes the screen.
            onDestroy();
        }
    };

    // Bottone per effettuare lo ZERO alla bilancia
    private View.OnClickListener btnZero_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Zero, tare and clear follow the same rule: do nothing unless connected, vibrate
            // briefly, send the command, and let Received show the confirmation.
            if (_scale.isConnected()) {
                Vibrate(SMALL_VIBRATION);
                _scale.SendCommunicationCommand("ZERO");
            }
        }
    };

    // Bottone per effettuare la TARA alla bilancia
    private View.OnClickListener btnTare_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_scale.isConnected()) {
                Vibrate(SMALL_VIBRATION);
                _scale.SendCommunicationCommand("TARE");
            }
        }
    };

    // Bottone per effettuare il CLEAR della bilancia
    private View.OnClickListener btnClear_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_scale.isConnected()) {
                Vibrate(SMALL_VIBRATION);
                _scale.SendCommunicationCommand("CLEAR");
            }
        }
    };

    // Bottone per aprire la lista delle tare manuali
    private View.OnClickListener btnManualTares_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_scale.isConnected()) {
                Vibrate(SMALL_VIBRATION);

                // The dialog reports the chosen tare through dialog_manual_tare_listener, which
                // only stores it; it reaches the scale with the next weight reply.
                Dialog_ManualTares _dialog = new Dialog_ManualTares();
                _dialog.addListener(dialog_manual_tare_listener);
                _dialog.showDialog(Activity_ScaleMain.this);
            }
        }
    };

    // Tenendo premuto il pulsante TARE si richiede di inserire la tara
    private View.OnLongClickListener btnTare_longclick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (_scale.isConnected()) {
                Vibrate(NORMAL_VIBRATION);

                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Activity_ScaleMain.this);
                    alert.setTitle(getString(R.string.dialog_manual_tare_title));
                    alert.setMessage(getString(R.string.dialog_manual_tare_text));

                    // Crea'un parametro per inserire un numero decimale
                    final EditText input = new EditText(Activity_ScaleMain.this);
                    // DigitsKeyListener(true, true) lets the user type a sign and a decimal point
                    // as well as digits.
                    input.setKeepScreenOn(true);
                    input.setKeyListener(new DigitsKeyListener(true, true));
                    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                Utils.ShowVirtualKeyboard(getApplicationContext());
                        }
                    });

                    alert.setView(input);

                    // Pulsante di conferma dell'inserimento della tara
                    alert.setPositiveButton(getString(R.string.dialog_manual_tare_send), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Se premo su SEND, mi aspetto in input sempre un valore numerico
                            if (input.getText().toString().trim().length() > 0) {
                                try {
                                    // Only stored here; the weight reply handler sends the value
                                    // and clears it. Example: typing 1.25 sets _manualTare to
                                    // 1.25, and the next weight reply sends it.
                                    _manualTare = Float.valueOf(input.getText().toString());
                                } catch (NumberFormatException e) {
                                    return;     // A lone sign or point is no number: nothing is sent
                                }

                                // The keyboard is hidden only after a value parses; blank or
                                // non-numeric text skips this line.
                                Utils.HideVirtualKeyboard(Activity_ScaleMain.this.getWindow());
                            }
                        }
                    });

                    // Se annullo, nascondo la tastiera
                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Utils.HideVirtualKeyboard(Activity_ScaleMain.this.getWindow());
                        }
                    });

                    alert.show();      // Mostro il dialog
                } catch (Exception e) {
                }
            }
            // Consumed, so the normal click (TARE) does not follow on release.
            return true;
        }
    };


    // Bottone per effettuare la pesata e il suo immagazzinamento
    private View.OnClickListener btnSave_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the saving dialog and asks the scale for the weighing data; the reply is
            // handled in Received under PID or REXT.
            if (_scale.isConnected()) {
                Vibrate(SMALL_VIBRATION);
                dialogSaving.show();

                // The command depends on the alibi answer received after connecting.
                if (_alibiMemory)
                    _scale.SendCommunicationCommand("PID");
                else
                    _scale.SendCommunicationCommand("REXT");

                return;
            }

            // When not connected, only a toast appears: no dialog and no command.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.act_main_scale_no_connection_error), Toast.LENGTH_SHORT).show();

        }
    };

    // Bottone per mostrare la lista dei pesi immagazzinati
    private View.OnClickListener btnShowSaved_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Vibrate(SMALL_VIBRATION);

            // Opening the list closes this screen and its connection, as OpenActivity does for
            // every target.
            OpenActivity(Activity_ShowSavedWeights.class);
        }
    };

    // Ricevo la tara manuale scelta dal dialog
    private Dialog_ManualTares.DialogManualTareListener dialog_manual_tare_listener = new Dialog_ManualTares.DialogManualTareListener() {
        @Override
        public void SendTare(Tare t) {
            // Same effect as the long press entry: the value waits in _manualTare for the next
            // weight reply.
            _manualTare = t.getValue();
        }
    };

    // Dialogo click per sapare se riconnettersi alla bilancia
    private DialogInterface.OnClickListener dialog_ask_reconnection_retry = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogAskReconnection.dismiss();
            // RunCommunication disposes the old scale and resets the error count, so a retry
            // starts over at zero errors.
            RunCommunication();
        }
    };

    // Dialogo click per annullare la riconnessione
    private DialogInterface.OnClickListener dialog_ask_reconnection_cancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Exits by running onDestroy, which stops the scale and finishes the activity.
            onDestroy();
        }
    };

    // Dialogo click per cambiare la bilancia di comunicazione
    private DialogInterface.OnClickListener dialog_ask_reconnection_change_scale = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Same path as the scale configuration menu item.
            OpenActivity(Activity_NewScale.class);
        }
    };

    // Alla chiusura del dialog salvo il peso con la descrizione inserita
    private Dialog_AskDescription.DialogAskDescriptionListener dialog_ask_description = new Dialog_AskDescription.DialogAskDescriptionListener() {
        @Override
        public void DialogClosed(String description) {
            // The weighing saved here is the one stored by OpenDialog_AskDescription, now carrying
            // the typed description.
            _saveData.setDescription(description);
            SaveDataWithFeedback(_saveData);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Carico il menu
        getMenuInflater().inflate(R.menu.menu_mobile, menu);
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Gestisco le voci del menu
        switch (item.getItemId()) {
            // Reuses the button's click handler, so the same connection check applies.
            case R.id.action_manual_tares:
                btnManualTares_click.onClick(btnManualTare);
                break;
            case R.id.action_configure_scale:
                OpenActivity(Activity_NewScale.class);
                break;
            case R.id.action_settings:
                OpenActivity(Activity_Settings.class);
                break;
        }

        // Every selection is reported as handled, including ids not listed above.
        return true;
    }
}
