/*
 * Builds the sort dialog once and ties it to the activity's floating sort button. Opening the
 * dialog checks the radio button at index default_sort. Confirming stores the index of the checked
 * button back in default_sort and rebuilds the list with the activity's current path and flag. A
 * button's position in radiobuttons is therefore the sort code shared with the activity.
 */
package co.evdavik.soundexplorer.tools;

import android.app.Dialog;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import co.evdavik.soundexplorer.MainActivity;
import co.evdavik.soundexplorer.R;

import java.util.ArrayList;

public class SortButton {
    MainActivity mainActivity;
    Dialog dialog;
    /**
     * The index order is the sort code: 0 radioButtonNameD, 1 radioButtonNameA, 2
     * radioButtonDateD, 3 radioButtonDateA, 4 radioButtonSizeD, 5 radioButtonSizeA. Reordering the
     * adds changes what each stored code means.
     */
    ArrayList<RadioButton> radiobuttons;

    public SortButton(MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        radiobuttons = new ArrayList<>();

        dialog = new Dialog(mainActivity);
        dialog.setContentView(R.layout.sort_popup);

        FloatingActionButton sortBtn = (FloatingActionButton) this.mainActivity.findViewById(R.id.sort_button);

        RadioButton rb1 = (RadioButton) dialog.findViewById(R.id.radioButtonNameD);
        RadioButton rb2 = (RadioButton) dialog.findViewById(R.id.radioButtonNameA);
        RadioButton rb3 = (RadioButton) dialog.findViewById(R.id.radioButtonDateD);
        RadioButton rb4 = (RadioButton) dialog.findViewById(R.id.radioButtonDateA);
        RadioButton rb5 = (RadioButton) dialog.findViewById(R.id.radioButtonSizeD);
        RadioButton rb6 = (RadioButton) dialog.findViewById(R.id.radioButtonSizeA);

        radiobuttons.add(rb1);
        radiobuttons.add(rb2);
        radiobuttons.add(rb3);
        radiobuttons.add(rb4);
        radiobuttons.add(rb5);
        radiobuttons.add(rb6);

        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored choice is checked on every open, so a selection that was changed and
                // then cancelled is not kept.
                radiobuttons.get(mainActivity.default_sort).setChecked(true);
                dialog.show();
            }
        });

        dialog.findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
                int id = radioGroup.getCheckedRadioButtonId();
                // The checked button's view is looked up in the list, turning its id into an
                // index; default_sort is set before update runs.
                mainActivity.default_sort = radiobuttons.indexOf(dialog.findViewById(id));

                // reinicia a ListView
                mainActivity.update(mainActivity.default_path, mainActivity.default_boolean);
            }
        });

        dialog.findViewById(R.id.sort_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }
}
