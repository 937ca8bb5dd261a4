/*
 * Runs a camera screen that reads lottery ticket numbers with Tesseract OCR and compares them with
 * a draw passed in through the starting Intent. onCreate reads CAPTURE_TYPE and the draw extras
 * into at most one of four result objects, and sets up the viewfinder, whose framing rectangle can
 * be resized by dragging. onResume reads preferences and either starts a new engine through
 * initOcrEngine or reuses the current one through resumeOCR. The camera opens in initCamera once a
 * surface exists and isEngineReady is set. Results reaching onDecodeResult are normalised for the
 * active mode, and repeated or rejected strings are skipped. continueOcr then pauses decoding and
 * showResult draws the word boxes and builds HTML comparing the scanned numbers with the draw,
 * which the user accepts with gotCorrectResult or rejects with gotWrongResult.
 */
package edu.privenor.cs.orange.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.lottery.LotteryResult;
import app.lottery.LotteryUtil;
import app.lottery.prize.PrizeCalculator;
import app.lottery.prize.QuadNumberUtils;
import app.mega.DrawData;
import app.mega.MegaResult;
import app.lottery.power.PowerResult;
import app.lottery.power.PowerResults;
import app.util.AppUtils;
import app.ocr.language.helper.OcrLanguageUtils;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.qualara.xoso.R;

import scanner.ocr.android.capture.core.AutoFocusState;
import scanner.ocr.android.capture.core.BeepManager;
import scanner.ocr.android.capture.core.CaptureActivityHandler;
import scanner.ocr.android.capture.core.DialogClickListener;
import scanner.ocr.android.capture.core.InitOcrEngineTask;
import scanner.ocr.android.capture.core.OcrResult;
import scanner.ocr.android.capture.core.ViewfinderResult;
import scanner.ocr.android.capture.core.camera.CaptureCameraManager;

import edu.privenor.cs.orange.ocr.camera.ShutterButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public final class CaptureActivity extends Activity implements SurfaceHolder.Callback, ShutterButton.ShutterButtonListener {

	public static final String TAG = CaptureActivity.class.getSimpleName();
	public CaptureCameraManager cameraManager;
	public CaptureActivityHandler captureHandler;
	public ViewfinderView viewfinderView;
	public SurfaceView previewView;
	public SurfaceHolder surfaceHolder;
	/**
	 * True between surfaceCreated and surfaceDestroyed. It decides whether resumeOCR opens the
	 * camera itself or leaves that to surfaceCreated, and whether onPause removes the surface
	 * callback.
	 */
	public boolean hasSurface;
	public BeepManager beepManager;
	public TessBaseAPI tessBaseApi;
	public String sourceLanguageCode;
	public String sourceLanguageName;
  public String characterBlacklist;
  public String characterWhitelist;
	/**
	 * Starts at 1 and is overwritten from preferences in onResume, then again by resumeOCR and by
	 * the checkbox handler, so the value the engine finally receives depends on the capture mode.
	 */
	public int pageSegmentationMode = 1;
    /**
     * Holds 0, 1 or 2, each an index into R.array.ocrenginemodes; getOcrEngineName maps it back to
     * the stored preference name.
     */
    public int ocrEngineMode = 0;
	/**
	 * The last normalised number string that onDecodeResult accepted. Its empty start lets the
	 * first non-null result pass the repeat check; gotCorrectResult returns it and gotWrongResult
	 * adds it to rejectedResults.
	 */
	public String lastResultText = "";
    /**
     * Strings the user marked wrong with gotWrongResult. onDecodeResult ignores them for the rest
     * of the activity's life, so the same misreading is not offered twice.
     */
    public Set<String> rejectedResults = new HashSet<String>();

    /**
     * onCreate compares the same CAPTURE_TYPE extra with a different literal for each flag, so at
     * most one is true; when all three are false the screen runs in the four-digit mode.
     */
    public boolean megaMode = false;
    public boolean powerMode = false;
    public boolean max3dMode = false;

    /**
     * onCreate builds only the object matching the mode, and only when the Intent carries DATE;
     * the others stay null.
     */
    public MegaResult megaResult = null;
    public PrizeCalculator max4dResult = null;
    public PowerResult powerResult = null;
    public LotteryResult max3dResult = null;

    /**
     * Set by showResult when a scanned ticket wins; the back key and gotCorrectResult pass it back
     * as the SHOW_AD extra.
     */
    public boolean showAd = false;

	/**
	 * Read from preference_capture_continuous in onResume; initOcrEngine forces it false for
	 * engine modes 1 and 2.
	 */
	public boolean continuousMode;
	public String captureTitle = "";

	 /**
	  * The latest OcrResult seen by onDecodeResult or showResult. continueOcr displays it, and
	  * resetResultView clears it.
	  */
	 public OcrResult lastResult;
	public ProgressDialog loadingDialog;
    /**
     * Static, so it holds across instances. It is true when preferences_help_version_shown still
     * reads 0, which makes onCreate write the default preferences.
     */
    public static boolean firstRun;
    public TextView statusViewBottom;
	public TextView statusViewTop;
	public TextView ocrResultTextView;
	public View cameraButtonView;
	public View resultView;
	public Bitmap resultBitmap;
	public ProgressDialog waitDialog;
	/**
	 * Language codes checked by initOcrEngine when it picks an engine mode.
	 */
	public static final String[] ENGLISH_LANGS = new String[] {"eng"};
	public static final String[] ARABIC_LANGS  = new String[] {"ara"};
	public CheckBox scanSys7CheckBox;
    /**
     * Toggled by the checkbox in MEGA and POWER modes only. It selects the framing rectangle and
     * the page segmentation mode, and is passed to the number normalisers.
     */
    public boolean scanSys7Enabled = false;

    /**
     * Stays false until resumeOCR runs; surfaceCreated opens the camera only once this is true.
     */
    public boolean isEngineReady;

    /**
     * True while a result is on screen, so the back key resumes scanning instead of finishing the
     * activity.
     */
    public boolean ocrPaused;

	public SharedPreferences prefs;

    /**
     * Takes each decoded frame. It stores it for the viewfinder overlay and normalises its text
     * with the parser for the current mode, and it hands over to continueOcr only for a new,
     * non-rejected number string.
     */
    public void onDecodeResult(OcrResult ocrResult) {
        lastResult = ocrResult;
        // The overlay takes its frame size from the OCR bitmap, so the boxes are scaled against
        // the image that was actually read.
        viewfinderView.result = new ViewfinderResult(ocrResult.text, ocrResult.wordConfidences, ocrResult.meanConfidence, new Point(ocrResult.bitmap.getWidth(), ocrResult.bitmap.getHeight()), ocrResult.regionBoxes, ocrResult.textlineBoxes, ocrResult.stripBoxes, ocrResult.wordBoxes, null);

        // Each normaliser yields null when the text holds no usable number. Nothing else then
        // happens, and the handler keeps decoding.
        String numbers = null;
        if (megaMode) {
            numbers = DrawData.formatNumbers(ocrResult.text, scanSys7Enabled);
        } else if (powerMode) {
            numbers = PowerResults.normalizeNumbers(ocrResult.text, scanSys7Enabled);
        } else if (max3dMode) {
            numbers = LotteryUtil.parseNumbers(ocrResult.text);
        } else {
            numbers = QuadNumberUtils.normalizeFourDigits(ocrResult.text);
        }
        // Repeats are dropped. For example, if two frames both normalise to "12 34", the second
        // one fails the lastResultText comparison and is ignored.
        if(numbers != null &&
                !lastResultText.equals(numbers) &&
                !rejectedResults.contains(numbers)) {
            lastResultText = numbers;

            // Outside MEGA and POWER modes the calling thread sleeps 300 ms before the result is
            // shown.
            if (!megaMode && !powerMode) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // continueOcr pauses decoding and shows lastResult, which was set just above to this
            // frame.
            continueOcr();
        }
    }

	/**
	 * Returns false only for null or empty OCR text, after a toast. Every other path returns true,
	 * including those where no number could be parsed or no draw is known, which leave the result
	 * text unset.
	 */
	public boolean showResult(OcrResult ocrResult) {
        lastResult = ocrResult;
		if (ocrResult.text == null || ocrResult.text.equals("")) {
			Toast toast = Toast.makeText(this, "OCR failed. Please try again.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
			return false;
		}
		
		// Turn off capture-related UI elements
			statusViewBottom.setVisibility(View.GONE);
			statusViewTop.setVisibility(View.GONE);
			cameraButtonView.setVisibility(View.GONE);
			viewfinderView.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);

		ImageView bitmapImageView = (ImageView) findViewById(R.id.image_view);

		// Display the image with characters outlined
        Bitmap bitmap = ocrResult.bitmap;
        // The Canvas draws straight into ocrResult.bitmap, so the word outlines become part of the
        // result's own bitmap; Android requires that bitmap to be mutable.
        Canvas canvas = new Canvas(bitmap);

        // The same stroke paint is set up for every box, so each word gets an identical outline.
        for (int i = 0; i < ocrResult.wordBoxes.size(); i++) {
            ocrResult.paint.setAlpha(0xFF);
            ocrResult.paint.setColor(0xFF00CCFF);
            ocrResult.paint.setStyle(Paint.Style.STROKE);
            ocrResult.paint.setStrokeWidth(2);
            canvas.drawRect(ocrResult.wordBoxes.get(i), ocrResult.paint);
        }
        // Keeps the outlined bitmap so it can be used after the result view is shown.
        resultBitmap = bitmap;
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }

        bitmapImageView.setImageBitmap(bitmap);

        // Sizes the preview image to four fifths of the framing rectangle; for example, a 600 by
        // 200 rectangle gives a 480 by 160 image.
        Rect rect = cameraManager.getFramingRect();
        bitmapImageView.getLayoutParams().width = rect.width() * 4 / 5;
        bitmapImageView.getLayoutParams().height = rect.height() * 4 / 5;
        TextView ocrText = (TextView) findViewById(R.id.ocr_result_text_view);
        TextView tvResult = (TextView) findViewById(R.id.tv_result);

        // Screens whose AppUtils.screenWidthDp is at least 600 get larger result text.
        if (AppUtils.screenWidthDp >= 600) {
            ocrText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
            tvResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 43);
        }

        if (megaMode) {
	        // Re-parses the text with the same call onDecodeResult used, so the displayed numbers
	        // equal lastResultText for this result.
	        String numbers = DrawData.formatNumbers(ocrResult.text, scanSys7Enabled);
            if (numbers != null) {
	            // Spaces are doubled only in the displayed copy; the single-spaced string is still
	            // used for matching below.
	            ocrText.setText(numbers.replace(" ", "  "));
                // Opened without a draw (from the ticket screen), there is nothing to compare.
                if (megaResult == null) {
                    return true;
                }

                StringBuilder builder = new StringBuilder();
                // A win adds the green congratulation line and sets showAd, so the caller is told
                // through the SHOW_AD extra.
                if (megaResult.matchesQuery(numbers)) {
                    showAd = true;
                    builder.append("<font color=#01DF01>Chúc mừng bạn đã trúng Mega 6/45!!!</font><br>");
                }

                builder.append("<i><small>").append(megaResult.drawDate + megaResult.dayLabel()).append("</small></i><br>");
                builder.append("<b>");
                Vector<String> megas = megaResult.numbers;
                // Each draw number is underlined in red when it occurs as a substring of the
                // scanned string; for example, "12" is marked when the scan reads "01 12 33".
                for (int i = 0; i < megas.size(); i++) {
                    if (i > 0) {
                        builder.append("&nbsp;&nbsp;");
                    }
                    String num = megas.get(i);
                    if (numbers.contains(num)) {
                        builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                    } else {
                        builder.append(num);
                    }

                }
	            builder.append("</b>");
                // The prize description is appended only when prizeHtmlFor returns a non-empty
                // string.
                String megaPrize = megaResult.prizeHtmlFor(numbers);
                if (megaPrize.length() > 0) {
                    builder.append("<br><br><i><small><font color=#01DF01>").append(megaPrize).append("</font></small></i>");
                }
	            tvResult.setText(Html.fromHtml(builder.toString()));
            }
        } else if (powerMode) {
	        String numbers = PowerResults.normalizeNumbers(ocrResult.text, scanSys7Enabled);
            // With no parsable numbers the result area shows no number text at all.
            if (numbers == null) {
                return true;
            }

	        ocrText.setText(numbers.replace(" ", "  "));
            // Without a draw, the scanned numbers are shown but there is nothing to compare them
            // with.
            if (powerResult == null) {
                return true;
            }

            StringBuilder builder = new StringBuilder();

            if (powerResult.isWinner(numbers)) {
                showAd = true;
                builder.append("<font color=#01DF01>Chúc mừng bạn đã trúng Power 6/55!!!</font><br>");
            }
            builder.append("<i><small>").append(powerResult.drawDate + powerResult.dayLabel()).append("</small></i><br>");
            // With sortAdditional set, the bonus number is merged into the main numbers and sorted
            // with them. Otherwise it is printed last. In both layouts it is italic and the main
            // numbers are bold.
            if (PowerResult.sortAdditional) {
                // Copies the main numbers so that adding the bonus and sorting do not change
                // powerResult.numbers. Collections.sort orders the strings lexicographically.
                Vector<String> total = new Vector<String>(powerResult.numbers);
                total.add(powerResult.specialNumber);
                Collections.sort(total);
                for (int i = 0; i < total.size(); i++) {
                    if (i > 0) {
                        builder.append("&nbsp;&nbsp;");
                    }
                    String num = total.get(i);
                    // The bonus is recognised by string equality with specialNumber, and the
                    // italic tags are wrapped around it instead of bold.
                    boolean isBonus = powerResult.specialNumber.equals(num);
                    if (isBonus) {
                        builder.append("<i>");
                    } else {
                        builder.append("<b>");
                    }
                    if (numbers.contains(num)) {
                        builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                    } else {
                        builder.append(num);
                    }

                    if (isBonus) {
                        builder.append("</i>");
                    } else {
                        builder.append("</b>");
                    }
                }
            } else {
                builder.append("<b>");
                Vector<String> powers = powerResult.numbers;
                for (int i = 0; i < powers.size(); i++) {
                    if (i > 0) {
                        builder.append("&nbsp;&nbsp;");
                    }
                    String num = powers.get(i);
                    if (numbers.contains(num)) {
                        builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                    } else {
                        builder.append(num);
                    }

                }
                // In this layout the bonus follows the bold main numbers after two non-breaking
                // spaces, and its underline uses the same substring test.
                builder.append("</b>").append("&nbsp;&nbsp;").append("<i>");
                if (numbers.contains(powerResult.specialNumber)) {
                    builder.append("<u><font color=#cc0029>").append(powerResult.specialNumber).append("</font></u>");
                } else {
                    builder.append(powerResult.specialNumber);
                }
                builder.append("</i>");
            }

            // As with the other modes, the match message is appended only when it is non-empty.
            String powerPrize = powerResult.buildMatchMessage(numbers);
            if (powerPrize.length() > 0) {
                builder.append("<br><br><i><small><font color=#01DF01>").append(powerPrize).append("</font></small></i>");
            }
	        tvResult.setText(Html.fromHtml(builder.toString()));
        } else if (max3dMode) {
            // The MAX3D parser follows the same null and no-draw early returns as the POWER
            // branch.
            String numbers = LotteryUtil.parseNumbers(ocrResult.text);
            if (numbers == null) {
	            return true;
            }
	        ocrText.setText(numbers.replace(" ", "  "));
            if (max3dResult == null) {
                return true;
            }
	        StringBuilder builder = new StringBuilder();

            // Winning sets showAd and adds the green congratulation line before the date.
            if (max3dResult.isWinningNumber(numbers)) {
                showAd = true;
                builder.append("<font color=#01DF01>Chúc mừng bạn đã trúng Max 3D!!!</font><br>");
            }
	        builder.append("<i><small>").append(max3dResult.drawDate).append(max3dResult.getDateLabel()).append("</small></i>");
            builder.append("<br><b>");
            // Tiers 0 and 1 break the line before their sixth entry (i == 5), tier 2 before its
            // fourth, and tier 3 before its fifth. Other entries are separated by three
            // non-breaking spaces, so a six-entry tier shows five numbers and then one on the next
            // line.
            Vector<String> tier = max3dResult.getTier0Numbers();
            for (int i = 0; i < tier.size(); i++) {
                if (i == 5) {
                    builder.append("<br>");
                } else if (i > 0) {
                    builder.append("&nbsp;&nbsp;&nbsp;");
                }
                String num = tier.get(i);
                if (numbers.contains(num)) {
	                builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                } else {
                    builder.append(num);
                }

            }

            builder.append("<br>");
            // Same marking as tier 0: red underline when the entry is a substring of the scanned
            // string.
            tier = max3dResult.getTier1Numbers();
            for (int i = 0; i < tier.size(); i++) {
                if (i == 5) {
                    builder.append("<br>");
                } else if (i > 0) {
                    builder.append("&nbsp;&nbsp;&nbsp;");
                }

                String num = tier.get(i);
                if (numbers.contains(num)) {
	                builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                } else {
                    builder.append(num);
                }

            }

            builder.append("<br>");
            // Tier 2 wraps after three entries instead of five.
            tier = max3dResult.getTier2Numbers();
            for (int i = 0; i < tier.size(); i++) {
                if (i == 3) {
                    builder.append("<br>");
                } else if (i > 0) {
                    builder.append("&nbsp;&nbsp;&nbsp;");
                }

                String num = tier.get(i);
                if (numbers.contains(num)) {
	                builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                } else {
                    builder.append(num);
                }

            }

            builder.append("<br>");
            // Tier 3 wraps after four entries.
            tier = max3dResult.getTier3Numbers();
            for (int i = 0; i < tier.size(); i++) {
                if (i == 4) {
                    builder.append("<br>");
                } else if (i > 0) {
                    builder.append("&nbsp;&nbsp;&nbsp;");
                }

                String num = tier.get(i);
                if (numbers.contains(num)) {
	                builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                } else {
                    builder.append(num);
                }

            }
	        builder.append("</b>");
            // The prize description from describePrizes closes the HTML when it is non-empty.
            String max3dPrize = max3dResult.describePrizes(numbers);
            if (max3dPrize.length() > 0) {
                builder.append("<br><br><i><small><font color=#01DF01>").append(max3dPrize).append("</font></small></i>");
            }

	        tvResult.setText(Html.fromHtml(builder.toString()));

        } else {
            // The four-digit mode, used when CAPTURE_TYPE matches none of the other three.
            String numbers = QuadNumberUtils.normalizeFourDigits(ocrResult.text);
            if (numbers != null) {
                ocrText.setText(numbers.replace(" ", "  "));

                // Collect every number and its "x"/"xx" suffix patterns that can match a prize
                Set<String> foundNumbers = new LinkedHashSet<String>();
                // For each non-empty part, the padTo4Digits result is added together with its
                // last-three and last-two patterns. For example, "1234" adds "1234", "x234" and
                // "xx34". With multipleMatch, the combinationsOf entries are added first, and the
                // LinkedHashSet keeps insertion order while dropping duplicates.
                for (String part : numbers.split(" ")) {
                    if (part.length() != 0) {
                        String number = QuadNumberUtils.padTo4Digits(part);
                        if (PrizeCalculator.multipleMatch) {
                            foundNumbers.addAll(PrizeCalculator.combinationsOf(number));
                        }
                        foundNumbers.add(number);
                        if (number.length() >= 3) {
                            foundNumbers.add("x" + number.substring(number.length() - 3));
                        }
                        if (number.length() >= 2) {
                            foundNumbers.add("xx" + number.substring(number.length() - 2));
                        }
                    }
                }

                // finalNumbers is the space-joined set. The prize loops below test it with
                // contains, which is a substring match on the whole joined string.
                StringBuilder finalNumberBuilder = new StringBuilder();
                for (String string : foundNumbers) {
                    if (finalNumberBuilder.length() > 0) {
                        finalNumberBuilder.append(" ");
                    }
                    finalNumberBuilder.append(string);
                }
                String finalNumbers = finalNumberBuilder.toString();
                StringBuilder builder = new StringBuilder();

                // A non-empty prize text marks a win: it sets showAd and adds the congratulation
                // line.
                String prizeText = max4dResult.getPrizeText(numbers, PrizeCalculator.multipleMatch);
                if (prizeText.length() > 0) {
                    showAd = true;
                    builder.append("<font color=#01DF01>Chúc mừng bạn đã trúng Max 4D!!!</font><br>");
                }

                // Label the draw date as today, yesterday or the day before
                Calendar calendar = Calendar.getInstance();
                // The pattern has to produce exactly the form stored in dateText, or no day label
                // is shown.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                String dayLabel;
                if (format.format(calendar.getTime()).equals(max4dResult.dateText)) {
                    dayLabel = " (Hôm nay)";
                } else {
                    // Steps back one day at a time, at most twice. A dateText equal to yesterday's
                    // formatted date therefore fails the first comparison and matches after one
                    // step.
                    calendar.add(Calendar.DATE, -1);
                    if (format.format(calendar.getTime()).equals(max4dResult.dateText)) {
                        dayLabel = " (Hôm qua)";
                    } else {
                        calendar.add(Calendar.DATE, -1);
                        dayLabel = format.format(calendar.getTime()).equals(max4dResult.dateText) ? " (Hôm kia)" : "";
                    }
                }
                builder.append("<i><small>").append(max4dResult.dateText + dayLabel).append("</small></i>");
                builder.append("<br><b>");
                Vector<String> prize = max4dResult.firstPrizes;
                // First prizes are laid out five per line. An entry found in finalNumbers is
                // underlined in red and is also italicised when the scanned string itself lacks
                // it, meaning it matched only through a derived pattern.
                for (int i = 0; i < prize.size(); i++) {
                    if (i == 5) {
                        builder.append("<br>");
                    } else if (i > 0) {
                        builder.append("&nbsp;&nbsp;&nbsp;");
                    }
                    String num = prize.get(i);
                    if (finalNumbers.contains(num)) {
                        boolean notScanned = !numbers.contains(num);
                        if (notScanned) {
                            builder.append("<i>");
                        }
                        builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                        if (notScanned) {
                            builder.append("</i>");
                        }
                    } else {
                        builder.append(num);
                    }
                }
                builder.append("<br>");
                // Second prizes use the same layout and marking as the first prizes.
                prize = max4dResult.secondPrizes;
                for (int i = 0; i < prize.size(); i++) {
                    if (i == 5) {
                        builder.append("<br>");
                    } else if (i > 0) {
                        builder.append("&nbsp;&nbsp;&nbsp;");
                    }
                    String num = prize.get(i);
                    if (finalNumbers.contains(num)) {
                        boolean notScanned = !numbers.contains(num);
                        if (notScanned) {
                            builder.append("<i>");
                        }
                        builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                        if (notScanned) {
                            builder.append("</i>");
                        }
                    } else {
                        builder.append(num);
                    }
                }
                builder.append("<br>");
                // Third prizes use the same layout and marking as the first prizes.
                prize = max4dResult.thirdPrizes;
                for (int i = 0; i < prize.size(); i++) {
                    if (i == 5) {
                        builder.append("<br>");
                    } else if (i > 0) {
                        builder.append("&nbsp;&nbsp;&nbsp;");
                    }
                    String num = prize.get(i);
                    if (finalNumbers.contains(num)) {
                        boolean notScanned = !numbers.contains(num);
                        if (notScanned) {
                            builder.append("<i>");
                        }
                        builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                        if (notScanned) {
                            builder.append("</i>");
                        }
                    } else {
                        builder.append(num);
                    }
                }

                builder.append("<br>");
                // Lists the suffix prizes a scanned number really qualifies for. A part of at
                // least four characters that is not itself a first prize first tries "x" plus
                // everything after its first character, and only then "xx" plus everything after
                // its second. For example, "1234" yields "x234" if that is a suffix prize and
                // otherwise tries "xx34", so at most one suffix is added per part.
                Vector<String> qualifiedPrizes = new Vector<String>();
                if (numbers.length() > 0) {
                    String[] split = numbers.split(" ");
                    for (String x : split) {
                        x = x.trim();

                        if (x.length() >= 4) {
                            if (!max4dResult.firstPrizes.contains(x)){
                                String x3 = "x" + x.substring(1);
                                if (max4dResult.suffixPrizes.contains(x3)) {
                                    qualifiedPrizes.add(x3);
                                } else {
                                    String x2 = "xx" + x.substring(2);
                                    if (max4dResult.suffixPrizes.contains(x2)) {
                                        qualifiedPrizes.add(x2);
                                    }
                                }
                            }
                        }
                    }
                }

                prize = max4dResult.suffixPrizes;
                for (int i = 0; i < prize.size(); i++) {
                    if (i == 5) {
                        builder.append("<br>");
                    } else if (i > 0) {
                        builder.append("&nbsp;&nbsp;&nbsp;");
                    }
                    String num = prize.get(i);
                    // A suffix prize is marked only when it appears in finalNumbers and also
                    // qualified above, so a scanned number that is itself a first prize does not
                    // light up its suffix.
                    if (finalNumbers.contains(num) && qualifiedPrizes.contains(num)) {
                        builder.append("<u><font color=#cc0029>").append(num).append("</font></u>");
                    } else {
                        builder.append(num);
                    }
                }

                builder.append("</b>");
                // A small italic note shows that multiple matching was applied.
                if (PrizeCalculator.multipleMatch) {
                    builder.append("<br><i><small>").append("(").append(getString(R.string.multiple_match)).append(")").append("</small></i><br>");
                }
                String max4dPrize = max4dResult.getPrizeText(numbers, PrizeCalculator.multipleMatch);
                if (max4dPrize.length() > 0) {
                    builder.append("<br><br><i><small><font color=#01DF01>").append(max4dPrize).append("</font></small></i>");
                }
                tvResult.setText(Html.fromHtml(builder.toString()));
            }
        }

        return true;
	}

    /**
     * Shows the latest result. It sets ocrPaused so the back key resumes instead of quitting,
     * pauses the handler's decoding, and plays the beep when enabled. Without a result it shows a
     * toast and goes straight back to scanning.
     */
    public void continueOcr() {
        ocrPaused = true;
        captureHandler.pauseDecode();
        // The beep plays only when the BeepManager's playBeep flag is set and it holds a media
        // player.
        if (beepManager.playBeep) {
            MediaPlayer mediaPlayer = beepManager.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
        if (lastResult != null) {
            showResult(lastResult);
        } else {
            Toast toast = Toast.makeText(CaptureActivity.this, "OCR failed. Please try again.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            resumeContinuousPreview();
        }
    }

    /**
     * Reverses showResult's visibility changes and drops the stored result and overlay, so the
     * next continueOcr cannot redisplay an old result.
     */
    public final void resetResultView() {
		resultView.setVisibility(View.GONE);
        statusViewBottom.setVisibility(View.VISIBLE);
		viewfinderView.setVisibility(View.VISIBLE);
		cameraButtonView.setVisibility(View.VISIBLE);
		lastResult = null;
		viewfinderView.result = null;
	}

	/**
     * Finds the proper location on the SD card where we can save files.
     */
	private File getStorageDirectory() {
        // Every failure path shows an error dialog and falls through to return null, in which case
        // onResume skips engine initialisation.
        String state = null;
        try {
			state = Environment.getExternalStorageState();
        } catch (RuntimeException e) {
        	Log.e(TAG, "Is the SD card visible?", e);
            showErrorDialog("Error", "Required external storage (such as an SD card) is unavailable.");
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// We can read and write the media
            try {
                return getExternalFilesDir(Environment.MEDIA_MOUNTED);
            } catch (NullPointerException e) {
                Log.e(TAG, "External storage is unavailable");
                showErrorDialog("Error", "Required external storage (such as an SD card) is full or unavailable.");
            }

    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			// We can only read the media
			Log.e(TAG, "External storage is read-only");
            showErrorDialog("Error", "Required external storage (such as an SD card) is unavailable for data storage.");

		} else {

			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			Log.e(TAG, "External storage is unavailable");
			showErrorDialog("Error", "Required external storage (such as an SD card) is unavailable or corrupted.");

		}
		return null;
    }
	
	/**
	 * Requests initialization of the OCR engine with the given parameters.
	 * 
	 * @param storageRoot Path to location of the tessdata directory to use
	 * @param languageCode Language code for OCR
	 * @param languageName Name of the language for OCR, for display to the user
	 */
    void initOcrEngine(File storageRoot, String languageCode, String languageName) {

    	// Cleared first so that surfaceCreated cannot open the camera while the new engine is
    	// still loading.
    	isEngineReady = false;
        // Set up the dialog box for the progress indicator
        if (loadingDialog != null) {
            // A previous loading dialog is dismissed before a new one replaces it, so no dialog is
            // left showing.
            loadingDialog.dismiss();
        }
        loadingDialog = new ProgressDialog(this);

        // Arabic switches the engine mode to 1; any language other than English switches it back to 0
        if (ocrEngineMode != 1) {
        	for (String s : ARABIC_LANGS) {
        		if (s.equals(languageCode)) {
        			ocrEngineMode = 1;
                    // Each change is saved under preference_ocr_engine_mode using the display name
                    // from getOcrEngineName, which onResume maps back to the same number.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("preference_ocr_engine_mode", getOcrEngineName());
                    editor.commit();
        		}
        	}
        }
        if (ocrEngineMode != 0) {
        	boolean showWarning = true;
        	// A non-zero mode is kept only for codes in ENGLISH_LANGS; for example, mode 2 with
        	// "eng" stays 2.
        	for (String s : ENGLISH_LANGS) {
        		if (s.equals(languageCode))
        			showWarning = false;
        	}
        	if(showWarning) {
        		ocrEngineMode = 0;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString("preference_ocr_engine_mode", getOcrEngineName());
                editor.commit();
        	}
        }

        // Display the name of the OCR engine we're initializing in the indeterminate progress dialog box
        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle("Please wait");
        // The message depends on whether the engine name equals the literal "Both".
        if (getOcrEngineName().equals("Both")) {
        	waitDialog.setMessage("Initializing C&T OCR engines for " + languageName + "...");
        } else {
        	waitDialog.setMessage("Initializing OCR engine for " + languageName + "...");
        }
        waitDialog.setCancelable(false);
        waitDialog.show();

    	if (captureHandler != null) {
    		// Stops the running handler before its engine is replaced.
    		captureHandler.quitSynchronously();        			
    	}
    	
    	// Engine modes 1 and 2 turn continuous capture off, both in the field and in the saved
    	// preference, so later calls to onResume read it back as off.
    	if (ocrEngineMode == 1 || ocrEngineMode == 2) {
    		Log.d(TAG, "Disabling continuous preview");
    		continuousMode = false;
    		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    		editor.putBoolean("preference_capture_continuous", false);
    		editor.commit();
    	}
    	
    	// Start AsyncTask to initialize the OCR engine
        if (tessBaseApi != null) {
            // end releases the previous engine's native resources before a new instance takes its
            // place.
            tessBaseApi.end();
        }
        tessBaseApi = new TessBaseAPI();
    	// A new engine is created on every initialization, the old one released, and the new one
    	// handed, with both dialogs and the storage path, to the background task that loads it.
    	new InitOcrEngineTask(this, tessBaseApi, loadingDialog, waitDialog, languageCode, languageName, ocrEngineMode).execute(storageRoot.toString());
    	
    }
    
    /**
     * Restarts the preview after a result was shown.
     */
	public void resumeContinuousPreview() {
        // Clears the pause, the result view and the focus lock. Preview and decoding restart only
        // when the handler is in CONTINUOUS_PAUSED; in any other state nothing is restarted here.
        ocrPaused = false;
        resetResultView();
        viewfinderView.result = null;
        AutoFocusState.isFocusLocked = false;
        if (CaptureActivityHandler.state == CaptureActivityHandler.State.CONTINUOUS_PAUSED) {
            Log.d(CaptureActivityHandler.TAG, "Setting state to CONTINUOUS");
            CaptureActivityHandler.state = CaptureActivityHandler.State.CONTINUOUS;
            captureHandler.restartPreviewAndDecode();
        }
	}
	
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

        // Request code 100 is the one onRequestPermissionsResult handles.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
        }

        Intent intent = getIntent();
        // All three flags come from one CAPTURE_TYPE extra, so at most one can be true.
        this.megaMode = "MEGA".equals(intent.getStringExtra("CAPTURE_TYPE"));
        this.powerMode = "POWER".equals(intent.getStringExtra("CAPTURE_TYPE"));
        this.max3dMode = "MAX3D".equals(intent.getStringExtra("CAPTURE_TYPE"));
        String dateStr = intent.getStringExtra("DATE");
        // Without a DATE extra no result object is built and captureTitle stays empty. With one,
        // the CSV extras become Vectors through AppUtils.splitCsv; for example, POWER mode
        // combines WINNING_NUMBERS, ADDITIONAL_NUMBER, DATE_KEY and WINNING_SHARES into a
        // PowerResult.
        if (dateStr != null) {
            if (megaMode) {
            	captureTitle = "Quét số Mega 6/45 " + dateStr;
                String dateKeyStr = intent.getStringExtra("DATE_KEY");
                Vector<String> winningNumbers = AppUtils.splitCsv(intent.getStringExtra("WINNING_NUMBERS"));
                String winningShares = intent.getStringExtra("WINNING_SHARES");

                megaResult = new MegaResult(winningNumbers, dateStr, dateKeyStr, winningShares);
            } else if (powerMode) {
            	captureTitle = "Quét số Power 6/55 " + dateStr;
                String dateKeyStr = intent.getStringExtra("DATE_KEY");
                Vector<String> winningNumbers = AppUtils.splitCsv(intent.getStringExtra("WINNING_NUMBERS"));
                String additionalNumber = intent.getStringExtra("ADDITIONAL_NUMBER");
                String winningShares = intent.getStringExtra("WINNING_SHARES");

                powerResult = new PowerResult(winningNumbers, additionalNumber, dateStr, dateKeyStr, winningShares);
            } else if (max3dMode) {
            	captureTitle = "Quét số Max 3D " + dateStr;
                Vector<String> firstPrizes = AppUtils.splitCsv(intent.getStringExtra("FIRST_PRIZES"));
                Vector<String> secondPrizes = AppUtils.splitCsv(intent.getStringExtra("SECOND_PRIZES"));
                Vector<String> thirdPrizes = AppUtils.splitCsv(intent.getStringExtra("THIRD_PRIZES"));
                Vector<String> consolationPrizes = AppUtils.splitCsv(intent.getStringExtra("CONSOLATION_PRIZES"));
                String winningShares = intent.getStringExtra("WINNING_SHARES");
                String winningSharesPlus = intent.getStringExtra("WINNING_SHARES_PLUS");
                max3dResult = new LotteryResult(firstPrizes, secondPrizes, thirdPrizes, consolationPrizes, dateStr, winningShares, winningSharesPlus);
            } else {
            	captureTitle = "Quét số Max 4D " + dateStr;
                Vector<String> firstPrizes = AppUtils.splitCsv(intent.getStringExtra("FIRST_PRIZES"));
                Vector<String> secondPrizes = AppUtils.splitCsv(intent.getStringExtra("SECOND_PRIZES"));
                Vector<String> thirdPrizes = AppUtils.splitCsv(intent.getStringExtra("THIRD_PRIZES"));
                Vector<String> consolationPrizes = AppUtils.splitCsv(intent.getStringExtra("CONSOLATION_PRIZES"));
                String winningShares = intent.getStringExtra("WINNING_SHARES");
                max4dResult = new PrizeCalculator(firstPrizes, secondPrizes, thirdPrizes, consolationPrizes, dateStr, winningShares);
            }
        }

        int versionCode = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored value of 0, which is also the default when the key is absent, counts as a
            // first run.
            int lastVersion = settings.getInt("preferences_help_version_shown", 0);
            if (lastVersion == 0) {
                firstRun = true;
            } else {
                firstRun = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }

        // Writes the default capture, language, engine and focus preferences, each with its own
        // commit.
        if (firstRun) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("preference_capture_continuous", true).commit();
            prefs.edit().putString("sourceLanguageCodeOcrPref", "eng").commit();
            prefs.edit().putString("preference_ocr_engine_mode", "Tesseract").commit();
            prefs.edit().putBoolean("preferences_auto_focus", true).commit();
            prefs.edit().putBoolean("preferences_disable_continuous_focus", true).commit();
            prefs.edit().putBoolean("preferences_play_beep", false).commit();
            prefs.edit().putString("preference_character_blacklist", OcrLanguageUtils.prepareLanguage("eng")).commit();
            prefs.edit().putString("preference_character_whitelist", OcrLanguageUtils.getDefaultWhitelist("eng")).commit();
            prefs.edit().putString("preference_page_segmentation_mode", "Auto").commit();
            prefs.edit().putBoolean("preferences_reverse_image", false).commit();
            prefs.edit().putBoolean("preference_toggle_light", false).commit();
        }
        
        // Keep the screen on while capturing.
        Window window = getWindow();
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.capture);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        cameraButtonView = findViewById(R.id.camera_button_view);
        resultView = findViewById(R.id.result_view);

        statusViewBottom = (TextView) findViewById(R.id.status_view_bottom);
        registerForContextMenu(statusViewBottom);
        statusViewBottom.setText(captureTitle);
        if (AppUtils.screenWidthDp >= 600) {
            statusViewBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        }

        statusViewTop = (TextView) findViewById(R.id.status_view_top);
        registerForContextMenu(statusViewTop);

        // The handler stays null until initCamera creates it; onPause and pausePreview check for
        // that.
        captureHandler = null;
        lastResult = null;

        hasSurface = false;
        beepManager = new BeepManager(this);

    	ocrResultTextView = (TextView) findViewById(R.id.ocr_result_text_view);
        registerForContextMenu(ocrResultTextView);

        // The second argument is true in every mode except MEGA and POWER.
        cameraManager = new CaptureCameraManager(getApplication(), !megaMode && !powerMode);
        viewfinderView.setCameraManager(cameraManager);

        // Lets a drag resize the framing rectangle. Corners are tested first within 60 pixels
        // because their zones overlap the 50 pixel side zones, and either the current or the
        // previous point being in a zone is enough.
        viewfinderView.setOnTouchListener(new View.OnTouchListener() {
            // -1 means there is no previous point yet, so the first MOVE after a DOWN only records
            // its position.
            int lastX = -1;
            int lastY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = -1;
                        lastY = -1;
                        return true;
                    case MotionEvent.ACTION_UP:
                        lastX = -1;
                        lastY = -1;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int currentX = (int) event.getX();
                        int currentY = (int) event.getY();

                        try {
                            Rect rect = cameraManager.getFramingRect();

                            final int BUFFER = 50;
                            final int BIG_BUFFER = 60;
                            // Each delta is doubled and signed so that moving any edge outward
                            // gives a positive argument. For example, dragging the left edge from
                            // x 100 to x 90 passes (20, 0).
                            if (lastX >= 0) {
                                // Adjust the size of the viewfinder rectangle. Check if the touch event occurs in the corner areas first, because the regions overlap.
                                if (((currentX >= rect.left - BIG_BUFFER && currentX <= rect.left + BIG_BUFFER) || (lastX >= rect.left - BIG_BUFFER && lastX <= rect.left + BIG_BUFFER))
                                        && ((currentY <= rect.top + BIG_BUFFER && currentY >= rect.top - BIG_BUFFER) || (lastY <= rect.top + BIG_BUFFER && lastY >= rect.top - BIG_BUFFER))) {
                                    // Top left corner: adjust both top and left sides
                                    cameraManager.adjustFramingRect(2 * (lastX - currentX), 2 * (lastY - currentY));
                                    // The old overlay is cleared because its boxes were placed
                                    // against the previous rectangle.
                                    viewfinderView.result = null;
                                } else if (((currentX >= rect.right - BIG_BUFFER && currentX <= rect.right + BIG_BUFFER) || (lastX >= rect.right - BIG_BUFFER && lastX <= rect.right + BIG_BUFFER))
                                        && ((currentY <= rect.top + BIG_BUFFER && currentY >= rect.top - BIG_BUFFER) || (lastY <= rect.top + BIG_BUFFER && lastY >= rect.top - BIG_BUFFER))) {
                                    // Top right corner: adjust both top and right sides
                                    cameraManager.adjustFramingRect(2 * (currentX - lastX), 2 * (lastY - currentY));
                                    viewfinderView.result = null;
                                } else if (((currentX >= rect.left - BIG_BUFFER && currentX <= rect.left + BIG_BUFFER) || (lastX >= rect.left - BIG_BUFFER && lastX <= rect.left + BIG_BUFFER))
                                        && ((currentY <= rect.bottom + BIG_BUFFER && currentY >= rect.bottom - BIG_BUFFER) || (lastY <= rect.bottom + BIG_BUFFER && lastY >= rect.bottom - BIG_BUFFER))) {
                                    // Bottom left corner: adjust both bottom and left sides
                                    cameraManager.adjustFramingRect(2 * (lastX - currentX), 2 * (currentY - lastY));
                                    viewfinderView.result = null;
                                } else if (((currentX >= rect.right - BIG_BUFFER && currentX <= rect.right + BIG_BUFFER) || (lastX >= rect.right - BIG_BUFFER && lastX <= rect.right + BIG_BUFFER))
                                        && ((currentY <= rect.bottom + BIG_BUFFER && currentY >= rect.bottom - BIG_BUFFER) || (lastY <= rect.bottom + BIG_BUFFER && lastY >= rect.bottom - BIG_BUFFER))) {
                                    // Bottom right corner: adjust both bottom and right sides
                                    cameraManager.adjustFramingRect(2 * (currentX - lastX), 2 * (currentY - lastY));
                                    viewfinderView.result = null;
                                } else if (((currentX >= rect.left - BUFFER && currentX <= rect.left + BUFFER) || (lastX >= rect.left - BUFFER && lastX <= rect.left + BUFFER)) &&
                                        ((currentY <= rect.bottom && currentY >= rect.top) || (lastY <= rect.bottom && lastY >= rect.top))) {
                                    // Adjusting left side: event falls within BUFFER pixels of left side, and between top and bottom side limits
                                    cameraManager.adjustFramingRect(2 * (lastX - currentX), 0);
                                    viewfinderView.result = null;
                                } else if (((currentX >= rect.right - BUFFER && currentX <= rect.right + BUFFER) || (lastX >= rect.right - BUFFER && lastX <= rect.right + BUFFER)) &&
                                        ((currentY <= rect.bottom && currentY >= rect.top) || (lastY <= rect.bottom && lastY >= rect.top))) {
                                    // Adjusting right side: event falls within BUFFER pixels of right side, and between top and bottom side limits
                                    cameraManager.adjustFramingRect(2 * (currentX - lastX), 0);
                                    viewfinderView.result = null;
                                } else if (((currentY <= rect.top + BUFFER && currentY >= rect.top - BUFFER) || (lastY <= rect.top + BUFFER && lastY >= rect.top - BUFFER)) &&
                                        ((currentX <= rect.right && currentX >= rect.left) || (lastX <= rect.right && lastX >= rect.left))) {
                                    // Adjusting top side: event falls within BUFFER pixels of top side, and between left and right side limits
                                    cameraManager.adjustFramingRect(0, 2 * (lastY - currentY));
                                    viewfinderView.result = null;
                                } else if (((currentY <= rect.bottom + BUFFER && currentY >= rect.bottom - BUFFER) || (lastY <= rect.bottom + BUFFER && lastY >= rect.bottom - BUFFER)) &&
                                        ((currentX <= rect.right && currentX >= rect.left) || (lastX <= rect.right && lastX >= rect.left))) {
                                    // Adjusting bottom side: event falls within BUFFER pixels of bottom side, and between left and right side limits
                                    cameraManager.adjustFramingRect(0, 2 * (currentY - lastY));
                                    viewfinderView.result = null;
                                }
                            }

                        } catch (NullPointerException e) {
                            Log.e(TAG, "Framing rect not available", e);
                        }
                        // The view is redrawn and the last point updated on every MOVE, even when
                        // no edge or corner zone matched.
                        v.invalidate();
                        lastX = currentX;
                        lastY = currentY;
                        return true;
                }
                return false;
            }
        });

        scanSys7CheckBox = (CheckBox) findViewById(R.id.chk_scan_sys7);

        // The checkbox is hidden in every mode except MEGA and POWER, so scanSys7Enabled stays
        // false elsewhere.
        if (!megaMode && !powerMode) {
            scanSys7CheckBox.setVisibility(View.GONE);
        } else {
            scanSys7CheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanSys7Enabled = ((CheckBox) v).isChecked();

                    // Locks the same camera manager object that onPause locks, and switches the
                    // rectangle only after the camera is initialised. framingRectInPreview is
                    // cleared alongside the switch, as onPause does.
                    synchronized (cameraManager) {
                        if (cameraManager.initialized) {
                            cameraManager.framingRect = scanSys7Enabled ? cameraManager.sys7FramingRect : cameraManager.defaultFramingRect;
                            cameraManager.framingRectInPreview = null;
                        }
                    }

                    // These are Tesseract page segmentation modes: 3 is fully automatic and 7 is a
                    // single text line. The value must match the one set in resumeOCR.
                    pageSegmentationMode = scanSys7Enabled ? 3 : 7;
                    // A running engine receives the new mode at once; otherwise resumeOCR applies
                    // it later.
                    if (tessBaseApi != null) {
                        tessBaseApi.setPageSegMode(pageSegmentationMode);
                    }
                }
            });
        }
        isEngineReady = false;
    }
    
    @Override
    public void onDestroy() {
    	// Releases the engine's native resources when the activity goes away.
    	if (tessBaseApi != null) {
    		tessBaseApi.end();
    	}
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// While a result is shown, the back key returns to scanning instead of leaving.
        	if (ocrPaused) {
            	Log.d(TAG, "only resuming continuous recognition, not quitting...");
                resumeContinuousPreview();
            	return true;
	        } else {
                // Leaving by the back key reports RESULT_CANCELED, with SHOW_AD set when a win was
                // shown.
                Intent intent = new Intent();
                if (showAd) {
                    intent.putExtra("SHOW_AD", "YES");
                }
                setResult(RESULT_CANCELED, intent);
	            finish();
	            return true;
	        }
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
        	// In continuous mode the camera key shows the current result at once; otherwise it
        	// asks for autofocus, and only while the handler is in PREVIEW.
        	if (continuousMode) {
        		continueOcr();
        	} else {
        		if (CaptureActivityHandler.state == CaptureActivityHandler.State.PREVIEW) {
        			captureHandler.requestAutoFocus();
        		}
        	}
            return true;	
        } else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
	        // Only the first press triggers focusing, not key repeats, and 500L is passed to
	        // requestAutoFocus.
	        if (event.getRepeatCount() == 0) {
	        	// Focus the camera
	            cameraManager.requestAutoFocus(500L);
	        }
            return true;	
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        if (captureHandler != null) {
        	// The handler is stopped before the camera is released, so it no longer works with a
        	// camera that is being released.
        	captureHandler.quitSynchronously();
        }
        // Stop using the camera, to avoid conflicting with other camera-based apps
        synchronized (cameraManager) {
            Camera camera = cameraManager.camera;
            if (camera != null) {
                camera.release();
                cameraManager.camera = null;
                cameraManager.framingRect = null;
                cameraManager.framingRectInPreview = null;
            }
        }
        // With no surface the callback is removed; onResume adds it again in that case.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
	public void onResume() {
		super.onResume();
		resetResultView();
		
		// The previous language and engine mode are saved so that a change made in settings can be
		// detected below.
		String previousSourceLanguageCodeOcr = sourceLanguageCode;
		int previousOcrEngineMode = ocrEngineMode;

        // Retrieve from preferences and set defaults
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so values already stored remain.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        sourceLanguageCode = prefs.getString("sourceLanguageCodeOcrPref", "eng");
        sourceLanguageName = OcrLanguageUtils.getLanguageName(this, sourceLanguageCode);

        continuousMode = prefs.getBoolean("preference_capture_continuous", true);
        
        // Each preference name is matched by its position in the resource array. A name matching
        // none of the entries leaves the previous value in place.
        String[] pageSegmentationModes = getResources().getStringArray(R.array.pagesegmentationmodes);
        String pageSegmentationModeName = prefs.getString("preference_page_segmentation_mode", pageSegmentationModes[0]);
        if (pageSegmentationModeName.equals(pageSegmentationModes[0])) {
        	pageSegmentationMode = 1;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[1])) {
        	pageSegmentationMode = 3;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[2])) {
        	pageSegmentationMode = 6;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[3])) {
        	pageSegmentationMode = 10;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[4])) {
        	pageSegmentationMode = 4;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[5])) {
        	pageSegmentationMode = 7;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[6])) {
        	pageSegmentationMode = 8;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[7])) {
            pageSegmentationMode = 5;
        } else if (pageSegmentationModeName.equals(pageSegmentationModes[8])) {
            pageSegmentationMode = 11;
        }

        // Engine mode names are matched by position as well: entry 0 gives 0, entry 1 gives 1 and
        // entry 2 gives 2.
        String[] ocrEngineModes = getResources().getStringArray(R.array.ocrenginemodes);
        String ocrEngineModeName = prefs.getString("preference_ocr_engine_mode", ocrEngineModes[0]);
        if (ocrEngineModeName.equals(ocrEngineModes[0])) {
        	ocrEngineMode = 0;
        } else if (ocrEngineModeName.equals(ocrEngineModes[1])) {
        	ocrEngineMode = 1;
        } else if (ocrEngineModeName.equals(ocrEngineModes[2])) {
        	ocrEngineMode = 2;
        }
        
        characterBlacklist = OcrLanguageUtils.getCharacterBlacklist(prefs, sourceLanguageCode);
        characterWhitelist = OcrLanguageUtils.getCharacterWhitelist(prefs, sourceLanguageCode);
        // resumeOCR hands this value to the engine, so only the ten digits are allowed in
        // recognition.
        characterWhitelist = "0123456789";
        prefs.registerOnSharedPreferenceChangeListener(null);

        beepManager.updatePrefs();

        // Set up the camera preview surface.
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        // The callback is added only when there is no surface yet; surfaceCreated then opens the
        // camera once the engine is ready.
        if (!hasSurface) {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        
        // True on the first resume, because tessBaseApi is still null, and whenever the language
        // or engine mode differs from before the preferences were read.
        boolean languageOrOcrEngineChanged =  tessBaseApi == null
        					   || !sourceLanguageCode.equals(previousSourceLanguageCodeOcr) 
        					   || ocrEngineMode != previousOcrEngineMode;

        if (languageOrOcrEngineChanged) { 
        	File storageRoot = getStorageDirectory();

            if (storageRoot != null) {
            	initOcrEngine(storageRoot, sourceLanguageCode, sourceLanguageName);
            }
        } else {
            // We already have OCR engine
            resumeOCR();
        }

    }

    /**
     * Maps the mode back to its resource name; any value other than 0, 1 or 2 gives an empty
     * string.
     */
    public String getOcrEngineName() {
        String[] ocrEngineModes = getResources().getStringArray(R.array.ocrenginemodes);
    	if (ocrEngineMode == 0) {
    		return ocrEngineModes[0];
    	} else if (ocrEngineMode == 1) {
    		return ocrEngineModes[1];
    	} else if (ocrEngineMode == 2) {
    		return ocrEngineModes[2];
    	} else {
    		return "";
    	}
    }
    
	public void resumeOCR() {
        Log.d(TAG, "resumeOCR()");
		// This method is called when Tesseract has already been successfully initialized, so set 
		// isEngineReady = true here.
		isEngineReady = true;
		ocrPaused = false;

        // Restarts decoding only if a handler exists and is paused in continuous mode.
        if (captureHandler != null && CaptureActivityHandler.state == CaptureActivityHandler.State.CONTINUOUS_PAUSED) {
            Log.d(CaptureActivityHandler.TAG, "Setting state to CONTINUOUS");
            CaptureActivityHandler.state = CaptureActivityHandler.State.CONTINUOUS;
            captureHandler.restartPreviewAndDecode();
        }

    	if (tessBaseApi != null) {            
            // Overrides the page segmentation mode read from preferences. MEGA and POWER use 3 or
            // 7 depending on the checkbox, and the other modes use 4.
            if (megaMode || powerMode) {
                pageSegmentationMode = scanSys7Enabled ? 3 : 7;
            } else {
                pageSegmentationMode = 4;
            }
            tessBaseApi.setPageSegMode(pageSegmentationMode);
            // The blacklist and whitelist from onResume are passed to the engine each time it
            // resumes.
            tessBaseApi.setVariable(TessBaseAPI.VAR_CHAR_BLACKLIST, characterBlacklist);
            tessBaseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, characterWhitelist);
    	}

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        }
    }

    /**
     * Initializes the camera and starts the handler to begin previewing.
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    public final void initCamera(SurfaceHolder surfaceHolder) {
        // Opens the driver, reapplies the sys7 rectangle and creates a new handler on every call.
        // A null holder throws before anything else runs.
        Log.d(TAG, "initCamera()");
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        try {
            // Open and initialize the camera
            cameraManager.openDriver(surfaceHolder);
            // onPause cleared the frame; it follows the sys7 box, which stays ticked.
            if (scanSys7Enabled) {
                cameraManager.framingRect = cameraManager.sys7FramingRect;
            }
            // The handler receives continuousMode as it was set by onResume or by initOcrEngine.
            captureHandler = new CaptureActivityHandler(this, cameraManager, continuousMode);
        } catch (IOException ioe) {
            // Failures to open the camera, whether IOException or RuntimeException, show the same
            // dialog asking for camera access.
            showErrorDialog("Lỗi", "Không thể mở camera, xin bạn vui lòng cấp quyền truy cập cho ứng dụng.");
        } catch (RuntimeException e) {
            showErrorDialog("Lỗi", "Không thể mở camera, xin bạn vui lòng cấp quyền truy cập cho ứng dụng.");
        }
    }

    public void gotCorrectResult(View view) {
        // Returns lastResultText as the "result" extra with RESULT_OK, plus SHOW_AD when a win was
        // shown.
        Intent intent = new Intent();
        if (showAd) {
            intent.putExtra("SHOW_AD", "YES");
        }
        intent.putExtra("result", lastResultText);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void gotWrongResult(View view) {
        // Blacklists the current string so onDecodeResult skips it from now on, then goes back to
        // scanning.
        rejectedResults.add(lastResultText);
        resumeContinuousPreview();
    }

    /**
     * Displays an error dialog with the specified title and message.
     * 
     * @param title The title to use on the dialog box
     * @param message The error message to display
     */
    public void showErrorDialog(String title, String message) {
        (new AlertDialog.Builder(this)).setTitle(title)
                                       .setMessage(message)
                                       .setOnCancelListener(new DialogClickListener(this))
                                       .setPositiveButton("OK", new DialogClickListener(this))
                                       .show();
    }

    public void pausePreview() {
        // Does nothing before initCamera has created a handler.
        if (captureHandler != null) {
            captureHandler.pauseDecode();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                // The toast text depends on whether the first grant result is PERMISSION_GRANTED,
                // and the activity then finishes.
                Toast.makeText(this, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Cảm ơn bạn!!!" : "Xin vui lòng cấp quyền truy cập camera để quét số", Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated()");

        if (holder == null) {
            Log.e(TAG, "surfaceCreated gave us a null surface");
        }

        // Only initialize the camera if the OCR engine is ready to go.
        if (!hasSurface && isEngineReady) {
            Log.d(TAG, "surfaceCreated(): calling initCamera()...");
            initCamera(holder);
        }

        // Set even when the camera was not opened, which is what lets resumeOCR call initCamera
        // later.
        hasSurface = true;

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Cleared so that the next onResume re-registers the callback and onPause removes it.
    	hasSurface = false;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

}
