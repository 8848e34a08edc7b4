/*
 * Binds each RowData to a list row: it shows the position number, colours the type cell by P or S,
 * rewrites option codes into labels, and sets three status images from the row's serial statuses.
 * For rows that have a type, it also classifies the cell serial by format with the private
 * matchers below. It stores the resulting codec tag back into the RowData, where MainActivity
 * reads it when comparing scans. The first format that matches sets the tag.
 */
package jp.ne.velvevio.hallqr;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MachineAdapter extends ArrayAdapter<RowData> {
    private LayoutInflater inflater;
    /**
     * Same list passed to the superclass; getView reads rows from it by position.
     */
    private ArrayList<RowData> items;

    public MachineAdapter(Context context, int resource, ArrayList<RowData> items) {
        super(context, resource, items);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses the recycled row view when one is given and inflates a new one only when none
        // exists.
        if (view == null) {
            view = inflater.inflate(R.layout.row, null);
        }

        TextView n = view.findViewById(R.id.positionNo);
        TextView t = view.findViewById(R.id.psType);
        TextView s = view.findViewById(R.id.modelName);
        TextView o = view.findViewById(R.id.option);
        int[] viewId = {R.id.image1, R.id.image2, R.id.image3};
        
        RowData r = items.get(position);

        n.setText(String.valueOf(r.getPositionNo()));

        // Rows without a type are shown blank and return early, so the codec section below is only
        // reached for typed rows.
        if (r.getPsType() == null) {
            t.setBackgroundColor(Color.DKGRAY);
            s.setText("");
            o.setText("");
            for (int i = 0; i < 3; i++) {
                ImageView img = view.findViewById(viewId[i]);
                img.setImageResource(0);
            }
            return view;
        }
        else {
            // The type is upper-cased before comparing, so "p" or "P" gives red and anything else
            // gives green.
            t.setBackgroundColor(r.getPsType().toUpperCase().equals("P") ? Color.RED : Color.GREEN);
            try {
                s.setText(r.getModelName());
            } catch (NullPointerException e) {}
            // Each code suffix in the option text is replaced by its label; e.g. "A-1" becomes "A"
            // followed by the label for -1.
            o.setText(r.getOption().replace("-9", "撤去")
                    .replace("-1", "新品")
                    .replace("-2", "中古")
                    .replace("-3", "店間"));

            for (int i=0; i<3; i++) {
                ImageView img = view.findViewById(viewId[i]);
                int status = 0;

                // Statuses -1, 1 and 2 each pick an image; any other value leaves status 0, which
                // clears the image.
                switch (r.getSerialStatus(i)) {
                    case -1:
                        status = R.drawable.none;
                        break;
                    case 1:
                        status = R.drawable.green;
                        break;
                    case 2:
                        status = R.drawable.red;
                        break;
                }
                
                // For the middle slot of an S row that has a status, the image depends on
                // separatable instead: "0" shows white and any other value shows nomarked.
                if (i == 1) {
                    if (r.getPsType().equals("S") && status != 0) {
                        if (r.getSeparatable().equals("0")) status = R.drawable.white;
                        else status = R.drawable.nomarked;
                    }
                }
                
                img.setImageResource(status);
            }
        }

        TextView c = view.findViewById(R.id.codec);
        String cellSerial = r.getCellSerial();
        // With no cell serial the codec is emptied without changing the text colour.
        if (cellSerial == null) {
        	r.setCodec("");
        }
        else if (nikkosoPachinko(cellSerial) && (r.getPsType().equalsIgnoreCase("P"))) {
            r.setCodec("NKp");
            c.setTextColor(Color.rgb(159, 47, 47));
        }
        else if (nichidenkyoKaido(cellSerial)) {
            r.setCodec("NDs");
            c.setTextColor(Color.rgb(47, 159, 47));
        }
        else if (nikkosoKaido(cellSerial) && (r.getPsType().equalsIgnoreCase("S"))) {
            r.setCodec("NKs");
            c.setTextColor(Color.rgb(159, 47, 47));
        }
        else if (ereko(cellSerial)) {
            r.setCodec("HPS");
            c.setTextColor(Color.rgb(47, 47, 159));
        }
        else if (enterrise(cellSerial)) {
            r.setCodec("Ent");
            c.setTextColor(Color.rgb(47, 159, 159));
        }
        else {
            r.setCodec("");
            c.setTextColor(Color.rgb(47, 159, 47));
        }
        c.setText(r.getCodec());

        return view;
    }

    /**
     * 日工綜パチンコ
     */
    private boolean nikkosoPachinko(String qrString) {

    	if (qrString == null) return false;
    	if (qrString.equals("")) return false;
    	
        // Separators -, / and space are dropped first, then lengths 9, 10 and 11 take a prefix of
        // 3, 4 or 5 characters whose pattern is checked, and the rest must be all digits; e.g.
        // "ABC-123456" becomes "ABC123456", length 9, prefix ABC, rest 123456, so true.
        String s = qrString.replace("-", "").replace("/", "").replace(" ", "");

        boolean ok = (s.length() == 9 || s.length() == 10 || s.length() == 11);
        char[] tokens = s.toCharArray();

        if (!ok) return false;

        // Prefixes: 9 needs three letters; 10 needs three letters plus a letter or digit; 11 needs
        // three letters, a digit and a letter.
        if (s.length() == 9) {
            ok = (isatoz(tokens[0])
                  && isatoz(tokens[1])
                  && isatoz(tokens[2]));
            s = s.substring(3);
        } else if (s.length() == 10) {
            ok = (isatoz(tokens[0])
                            && isatoz(tokens[1])
                            && isatoz(tokens[2])
                            && (isatoz(tokens[3]) || isnumber(tokens[3])));
            s = s.substring(4);
        } else {
            ok = (isatoz(tokens[0])
                            && isatoz(tokens[1])
                            && isatoz(tokens[2])
                            && isnumber(tokens[3])
                            && isatoz(tokens[4]));
            s = s.substring(5);
        }

        if (!ok) {
            return false;
        }

        return isSequence(s);
    }
    
    /**
     * 日工綜回胴式
     */
    private boolean nikkosoKaido(String qrString) {
        // Strips the same separators, then needs length 10, 11 or 12 with a letter prefix ending
        // in K or C, followed only by digits.
        String s = qrString.replace("-", "").replace("/", "").replace(" ", "");

        boolean ok = (s.length() == 10 || s.length() == 11 || s.length() == 12);

        char[] tokens = s.toCharArray();
        if (!ok) return false;

        if (s.length() == 10) {
            ok = (isatoz(tokens[0])
                            && isatoz(tokens[1])
                            && isatoz(tokens[2])
                            && iskorc(tokens[3]));
            s = s.substring(4);
        } else if (s.length() == 11) {
            // For length 11 the four-letter form is tried first; if it fails, three letters plus K
            // or C is retried and seven digits must follow. E.g. "ABCK1234567": tokens[4] is '1',
            // not K or C, so the retry takes ABC plus K and checks "1234567", giving true.
            ok = (isatoz(tokens[0]) && isatoz(tokens[1])
                            && isatoz(tokens[2]) && isatoz(tokens[3])
                            && iskorc(tokens[4]));
            s = s.substring(5);

            if (!ok) {
                ok = (isatoz(tokens[0])
                                && isatoz(tokens[1])
                                && isatoz(tokens[2])
                                && iskorc(tokens[3]));
                // Rebuilds from tokens because s was already cut by five characters just above.
                s = new String(tokens).substring(4);
            }
       } else {
            // Length 12 needs three letters, a digit, a letter, then K or C, followed by six
            // digits.
            ok = (isatoz(tokens[0]) && isatoz(tokens[1]) && isatoz(tokens[2])
                            && isnumber(tokens[3]) && isatoz(tokens[4])
                            && iskorc(tokens[5]));
           s = s.substring(6);
        }

        if (!ok) return false;

        return isSequence(s);
    }

    private static boolean iskorc(char ch) {
        return (ch == 'K' || ch == 'C');
    }

    private boolean isnumber(char i) {
        return (i >= '0' && i <= '9');
    }

    /**
     * HALLエレコ
     */
    private boolean ereko(String qrString) {
        // Only the stripped length and the "HPS" prefix are checked; the other nine characters may
        // be anything.
        String s = qrString.replace("-", "").replace("/", "").replace(" ", "");

        if (s.length() != 12) return false;

        return s.startsWith("HPS");
    }

    /**
     * 日電協：123456789012
     */
    private boolean nichidenkyoKaido(String qrString) {
        String s = qrString.replace("-", "").replace("/", "").replace(" ", "");

        // Only a stripped length of 12 and a leading 1, 2 or 3 are checked; e.g. "1-23456789012"
        // strips to "123456789012" and passes.
        if (s.length() != 12) return false;

        return (s.charAt(0) == '1' || s.charAt(0) == '2' || s.charAt(0) == '3');
    }
    
    /**
     * エンタライズ
     */
    private boolean enterrise(String qrString) {
    	// Works on the raw string without stripping separators: length 10, two leading digits, -
    	// or / at index 3 and six trailing digits, e.g. "123-456789".
    	if (qrString.length() != 10) 					return false;
    	if (!isSequence(qrString.substring(0, 2)))		return false;
    	if (!isSequence(qrString.substring(4)))			return false;
    	if (qrString.charAt(3) != '-' && qrString.charAt(3) != '/')	return false;
    	
    	return true;
    }

    /**
     * True when every character is 0-9; an empty string also returns true because the loop never
     * runs.
     */
    private boolean isSequence(String s) {
        boolean ok = true;
        char[] tokens = s.toCharArray();
        for (int i=0; i<tokens.length; i++) {
            if (tokens[i] < '0' || tokens[i] > '9') {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Upper-case A-Z count as letters, and so does lower-case 'o'; other lower-case letters do
     * not.
     */
    private boolean isatoz(char ch) {
    	if (ch >= 'A' && ch <= 'Z') return true;
    	if (ch == 'o') return true;
    	return false;
    }
}
