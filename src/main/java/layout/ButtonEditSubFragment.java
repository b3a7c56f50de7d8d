/*
 * Edit page for the children of one button: newInstance stores the parent id in the arguments, and
 * onCreate reads it into parentId so the inherited query lists only that button's children.
 */
package layout;

import android.os.Bundle;

import com.prideren.eespeechaac.R;

public class ButtonEditSubFragment extends ButtonEditFragment {

    private static final String PARENT_ID = "parentId";

    public static ButtonEditSubFragment newInstance(String parentId) {
        ButtonEditSubFragment fragment = new ButtonEditSubFragment();
        Bundle args = new Bundle();
        args.putString(PARENT_ID, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resource = R.layout.fragment_button_edit_sub;
        TAG = "Button Edit Sub Fragment";
        // Without arguments, parentId keeps the root value "P" set by super.onCreate.
        if (getArguments() != null) {
            parentId = getArguments().getString(PARENT_ID);
        }
        isEditMode = true;

    }

}
