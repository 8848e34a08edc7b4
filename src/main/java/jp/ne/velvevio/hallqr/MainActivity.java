/*
 * Main screen: the spinner picks a data set from DataFactory, which is shown through
 * MachineAdapter. A Bluetooth code reader started in onStart delivers scans to CodeReaderHandler,
 * which passes each cleaned string to callbackReadBarcode. A scan is matched against the checked
 * row's cell, frame or board serial, the row's status slot is set, and the result is stored
 * through DataFactory. currentSerialType is the shared cursor: row taps and typed scans move it,
 * and refreshSerial resets it to cell. A row must be checked before a serial scan is matched.
 */
package jp.ne.velvevio.hallqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Null until the spinner supplies data; callbackReadBarcode ignores scans while it is null.
     */
    private MachineAdapter adapter = null;
    private ListView listView = null;
    private CodeReader service = null;
    private DataFactory dataFactory = null;
    private Spinner spinner;
    /**
     * QrData.COMP_CELL, COMP_FRAME or COMP_BOARD. currentSerialType - 1 is the slot index passed
     * to setSerialStatus.
     */
    private int currentSerialType = QrData.COMP_CELL;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        dataFactory = new DataFactory(getApplicationContext());

        listView = findViewById(R.id.listView1);
        listView.setSelected(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // adapter is still null here; the spinner listener installs the real one once a data set
        // is chosen.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new RowOnClickListener());
        listView.setOnItemLongClickListener(new RowOnItemLongClickListener());

        // Tapping one of the three component rows moves the cursor to cell, frame or board, so the
        // next untyped scan is compared against that serial.
        TableRow[] row = {
                findViewById(R.id.cellRow),
                findViewById(R.id.frameRow),
                findViewById(R.id.boardRow)
        };

        row[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSerialType = QrData.COMP_CELL;
				refreshCursor();
			}
		});
        row[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSerialType = QrData.COMP_FRAME;
				refreshCursor();
			}
		});
        row[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentSerialType = QrData.COMP_BOARD;
				refreshCursor();
			}
		});

        // Entries 0-3 form one group and 4-7 another; later calls pass "position >= 4" to
        // DataFactory as a flag choosing the group.
        ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        a.add("取外－すべて");
        a.add("取外－撤去台のみ");
        a.add("取外－店内移動台のみ");
        a.add("-- before 全台 --");
        a.add("取付 －すべて");
        a.add("取付 －導入台のみ");
        a.add("取付 －店内移動台のみ");
        a.add("-- after 全台 --");

        spinner = findViewById(R.id.spinner1);
        spinner.setAdapter(a);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection builds a new adapter over the returned list and clears the serial
				// panel; a null list detaches the list view's adapter.
				ArrayList<RowData> d = dataFactory.getCoreData(parent.getSelectedItemPosition());
				if (d != null) {
					adapter = new MachineAdapter(MainActivity.this, R.layout.row, d);
					listView.setAdapter(adapter);

                    clearSerial();
				}
				else {
					listView.setAdapter(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    }
    
    @Override
    public void onStart() {
    	Log.d("MainActivity", "onStart");
        super.onStart();

        // The reader is created once per activity; with an empty default address it is created but
        // not connected.
        if (service == null) {
            service = new CodeReader(new CodeReaderHandler());

            String addr = CodeReader.getDefaultScannerAddress();

            if (addr.equals("")) {
                return;
            }

            service.connect(addr);
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the reader connection when the activity is destroyed.
        if (service != null) {
            service.stop();
        }
    }

    private void callbackReadBarcode(String s) {
        TextView m = findViewById(R.id.message);
        m.setText(s);

        // Scans are ignored when there is no adapter or when the length is outside 3 to 35
        // characters.
        if (adapter == null) return;
        if (s.length() < 3) return;
        if (s.length() > 35) return;
        
        // "#PA" followed by a position number selects that row, e.g. "#PA12" selects row 12. If no
        // row has that number, or no number follows, nothing changes.
        if (s.substring(0, 3).equals("#PA")) {
            int no;
            try {
                no = Integer.parseInt(s.substring(3));
            } catch (NumberFormatException e) {
                return;
            }
            
            for (int i=0; i<adapter.getCount(); i++) {
                RowData r = adapter.getItem(i);
                if (r.getPositionNo() == no) {
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                    refreshSerial(adapter.getItem(i));
                    return;
                }
            }
            return;
        }

        // Any other string is parsed as a component code; its method and type drive the comparison
        // below.
        QrData qrData = new QrData(s);
        Log.d("CHISHIKI", ":type:" + String.valueOf(qrData.getSerialType()));
        Log.d("CHISHIKI", ":method:" + String.valueOf(qrData.getMethod()));
        Log.d("CHISHIKI", ":serial:" + qrData.getSerial());

        // getCheckedItemPosition is negative when no row is checked, so the user is asked to pick
        // a machine first.
        int pos = listView.getCheckedItemPosition();
        if (pos < 0) {
            Toast.makeText(getApplicationContext(), "遊技台を選択してください。", Toast.LENGTH_SHORT).show();
            return;
        }

        RowData r = adapter.getItem(pos);
        int positionNo = r.getPositionNo();
        int statusResult;
        
        // A code of no known method marks the current slot as a mismatch without comparing
        // anything.
        if (qrData.getMethod() == QrData.M_NONE) {
        	r.setSerialStatus(currentSerialType - 1, 2, s);
        	adapter.notifyDataSetChanged();
            refreshCursor();

        	statusResult = 2;
        }
        else {
            // A code that names its own type moves the cursor to that component, replacing the
            // user's choice.
            if (qrData.getSerialType() != QrData.ST_NONE) {
                currentSerialType = qrData.getSerialType();
                refreshCursor();
            }
            if (currentSerialType == QrData.ST_NONE) currentSerialType = QrData.COMP_CELL;

            // Separators and CR are removed from both sides so that formatting differences alone
            // don't cause a mismatch.
            String serial = qrData.getSerial()
                    .replace("/", "")
                    .replace(" ", "")
                    .replace("-", "")
                    .replace("\r", "");
            
            String a;
            
            // With a typed code the expected serial is chosen by that type; otherwise it follows
            // the cursor and falls back to the cell serial.
            if (qrData.getSerialType() != QrData.ST_NONE) {
            	switch (qrData.getSerialType()) {
        		case QrData.COMP_CELL: a = r.getCellSerial();	break;
        		case QrData.COMP_FRAME: a = r.getFrameSerial();	break;
        		case QrData.COMP_BOARD: a = r.getBoardSerial();	break;
        		default: a = "";
            	}
            }
            else {
	            switch (currentSerialType) {
	                case QrData.COMP_CELL:
	                    a = r.getCellSerial();
	                    break;
	                case QrData.COMP_FRAME:
                        a = r.getFrameSerial();
                        break;
	                case QrData.COMP_BOARD:
                        a = r.getBoardSerial();
                        break;
                    default:
                        a = r.getCellSerial();
                        break;
	            }
            }
            a = a.replace("/", "").replace(" ", "").replace("-", "");

            boolean result = false;
            // The codec tag set in MachineAdapter.getView picks a transform: NDs upper-cases a
            // serial starting with "1o" (e.g. "1o23" becomes "1O23"). The NKp and NKs transforms
            // return the input unchanged, so every case ends in a plain equals.
            if (r.getCodec().equals("NKp")) {
                a = toModokiNkp(a);
                result = a.equals(serial);
            } else if (r.getCodec().equals("NKs")) {
                a = toModokiNks(a);
                result = a.equals(serial);
            } else if (r.getCodec().equals("NDs")) {
                a = toUpperOlympia(a);
                result = a.equals(serial);
            } else {
                result = a.equals(serial);
            }

            // Status 1 means match and 2 means mismatch; the raw scan s is stored with it, and
            // notifyDataSetChanged redraws the status images.
            statusResult = result ? 1 : 2;
        	r.setSerialStatus(currentSerialType - 1, result ? 1 : 2, s);
        	adapter.notifyDataSetChanged();
        }

        // A frame code on a row whose separatable is "0" updates the row in memory but is not
        // stored and skips refreshSerial.
        if (qrData.getSerialType() == QrData.COMP_FRAME && r.getSeparatable().equals("0")) return;
        // Spinner positions 4 and up pass true; the stored type is the cursor value, which a typed
        // code has already set.
        dataFactory.setQrCode(spinner.getSelectedItemPosition() >= 4, positionNo, currentSerialType, s, statusResult);
        
        // refreshSerial also moves the cursor back to cell for the next scan.
        refreshSerial(r);
    }

    private String toUpperOlympia(String serial) {
        // Only a serial that begins with lower-case "1o" is upper-cased in full; others are
        // returned as given.
        if (serial.startsWith("1o")) {
            return serial.toUpperCase();
        }

        return serial;
    }

    private String toModokiNks(String serial) {
        return serial;
    }

    private String toModokiNkp(String serial) {
        return serial;
    }

    /**
     * リーダー非同期動作の messageから呼び出される。
     */
    private class CodeReaderHandler extends Handler {
        /**
         * Message codes handled here; the other cases use constants from CodeReader.
         */
        public static final int MESSAGE_CONNECTION_FAILED = 5;
        public static final int MESSAGE_DEVICE_NAME = 4;
        public static final int MESSAGE_READ = 2;
        public static final int MESSAGE_STATE_CHANGE = 1;

        @Override
        public void handleMessage(Message msg) {
        	String s;

        	switch (msg.what) {
            case MESSAGE_CONNECTION_FAILED:
                Toast.makeText(getApplicationContext(), "バーコードリーダーに接続できません。", Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_DEVICE_NAME:
                s = msg.getData().getString("device_name");
                Toast.makeText(getApplicationContext(), s + "に接続しました。", Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_STATE_CHANGE:
                break;
            case CodeReader.MESSAGE_CONNECTION_LOST:
                Toast.makeText(getApplicationContext(), "切断されました。", Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_READ:
                // msg.arg1 bytes of the buffer in msg.obj are decoded with the platform default
                // charset, and CR and LF are dropped before matching.
                String readBuf = new String((byte[]) msg.obj, 0, msg.arg1);
                readBuf = readBuf.replace("\r", "").replace("\n", "");
                callbackReadBarcode(readBuf);
                break;
            case CodeReader.MESSAGE_BLUETOOTH_DISABLED:
                Intent enablebluetoothi = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the user to turn on Bluetooth, passing request code 2.
                startActivityForResult(enablebluetoothi, 2);
                break;
            case CodeReader.MESSAGE_NO_ADAPTER:
                Toast.makeText(getApplicationContext(), "Bluetoothアダプタが無効です。", Toast.LENGTH_LONG).show();
                break;
        	}
        }
    }

    private class RowOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            RowData r = adapter.getItem(position);
            // positionNo is final so the dialog's OK lambda can still use it after this method has
            // returned.
            final int positionNo = r.getPositionNo();

            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
            b.setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("読み取りデータのクリア")
                    .setMessage(r.getPositionNo() + "番台の読み取りデータをクリアしますか？")
                    .setPositiveButton("OK", (dialog, which) -> {
                        // OK clears both the stored data for the current spinner group and the
                        // in-memory row, then redraws the list and the serial panel.
                        dataFactory.clearRow(spinner.getSelectedItemPosition() >= 4, positionNo);
                        r.clear();
                        adapter.notifyDataSetChanged();
                        refreshSerial(r);
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();

            // Returning true consumes the long press, so the item click listener does not also
            // run.
            return true;
        }
    }
    
    private void refreshCursor() {
		ImageView c = findViewById(R.id.cursor1);
		// The cursor matching currentSerialType gets the play icon, and resource 0 clears the
		// others.
		c.setImageResource(currentSerialType == QrData.COMP_CELL ? android.R.drawable.ic_media_play : 0);
		c = findViewById(R.id.cursor2);
		c.setImageResource(currentSerialType == QrData.COMP_FRAME ? android.R.drawable.ic_media_play : 0);
		c = findViewById(R.id.cursor3);
		c.setImageResource(currentSerialType == QrData.COMP_BOARD ? android.R.drawable.ic_media_play : 0);
	}
    
    /**
     * Empties all nine serial, title and QR fields; called when the spinner loads a new data set.
     */
    private void clearSerial() {
    	((TextView)findViewById(R.id.cellSerial)).setText("");
		((TextView)findViewById(R.id.frameSerial)).setText("");
		((TextView)findViewById(R.id.boardSerial)).setText("");
		((TextView)findViewById(R.id.cellSerialTitle)).setText("");
		((TextView)findViewById(R.id.frameSerialTitle)).setText("");
		((TextView)findViewById(R.id.boardSerialTitle)).setText("");
		((TextView)findViewById(R.id.cellQr)).setText("");
		((TextView)findViewById(R.id.frameQr)).setText("");
		((TextView)findViewById(R.id.boardQr)).setText("");
    }
    
    private void refreshSerial(RowData rowData) {
    	if (rowData == null) return;

		TextView[] s = {
				findViewById(R.id.cellSerial),
				findViewById(R.id.frameSerial),
				findViewById(R.id.boardSerial)
		};
		s[0].setText(rowData.getCellSerial());
		// The frame serial is shown only when separatable is "1"; a null value also leaves it
		// blank.
		s[1].setText(rowData.getSeparatable() != null && rowData.getSeparatable().equals("1") ? rowData.getFrameSerial() : "");
		s[2].setText(rowData.getBoardSerial());

		TextView cellTxt = findViewById(R.id.cellSerialTitle);
		TextView frameTxt = findViewById(R.id.frameSerialTitle);
		TextView boardTxt = findViewById(R.id.boardSerialTitle);
		
		// Titles depend on the type: P rows label cell and frame, separable S rows label both with
		// their own titles, and other rows show only a body title with no frame title.
		if (rowData.getPsType() == null) {
			cellTxt.setText("");
			frameTxt.setText("");
			boardTxt.setText("");
		}
		else {
			boardTxt.setText("基板");
			if (rowData.getPsType().equals("P")) {
				cellTxt.setText("セル");
				frameTxt.setText("枠");
			}
			else if (rowData.getSeparatable().equals("1")) {
				cellTxt.setText("回胴");
				frameTxt.setText("筐体");
				boardTxt.setText("基板");
			}
			else {
				cellTxt.setText("本体");
				frameTxt.setText("");
				boardTxt.setText("基板");
			}
		}

		TextView[] q = {
				findViewById(R.id.cellQr),
				findViewById(R.id.frameQr),
				findViewById(R.id.boardQr)
		};
		q[0].setText(rowData.getCellQr());
		q[1].setText(rowData.getFrameQr());
		q[2].setText(rowData.getBoardQr());

    	// Each refresh, including after every stored scan and row tap, returns the cursor to cell.
    	currentSerialType = QrData.COMP_CELL;
    	refreshCursor();
    }

    private class RowOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// In single-choice mode the tap also checks the row, which callbackReadBarcode later
        	// reads as the target machine.
        	RowData rowData = (RowData) parent.getItemAtPosition(position);
			refreshSerial(rowData);
        }
    }
}
