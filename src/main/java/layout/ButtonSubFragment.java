package layout;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentTransaction;

import com.prideren.eespeechaac.R;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link ButtonSubFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ButtonSubFragment extends ButtonFragment {
    private static final String PARENT_ID = "parentId";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ButtonSubFragment.
     */
    public static ButtonSubFragment newInstance(String parentId, boolean isFromLoadButtonActivity) {
        ButtonSubFragment fragment = new ButtonSubFragment();
        Bundle args = new Bundle();
        args.putString(PARENT_ID, parentId);
        fragment.setArguments(args);
        fragment.isFromLoadButtonActivity = isFromLoadButtonActivity;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These assign ButtonFragment's resource and TAG fields for this page.
        resource = R.layout.fragment_button_sub;
        TAG = "Button Sub Fragment";

        if (getArguments() != null) {
            parentId = getArguments().getString(PARENT_ID);


        }
    }


    @Override
    protected void addButtonListener(View view) {
        // show back button on Toolbar
        ImageButton imageButton = view.findViewById(R.id.back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops one level.
                getFragmentManager().popBackStackImmediate();
            }
        });

        // Home button
        ImageButton homeBtnView = view.findViewById(R.id.home);
        homeBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home replaces this page with the top-level page in the container it was opened
                // from: the load-buttons frame or the main frame. There is no addToBackStack, so
                // Back does not return here.
                int containerId = isFromLoadButtonActivity ? R.id.frame_loadButtons_layout : R.id.frame_layout;
                ButtonFragment fragment = ButtonFragment.newInstance();
                fragment.isFromLoadButtonActivity = isFromLoadButtonActivity;
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(containerId, fragment);
                fragmentTransaction.commit();
            }
        });

    }
}
