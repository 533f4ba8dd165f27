/*
 * Shows QuotaView over the activity's content as a back-stack entry tagged TAG. On Continue it
 * asks the recordings manager to record the program with the stored parameters, shows a toast,
 * pops its own entry and reports the outcome to the listener. The listener, program and parameters
 * are held in fields that showQuotaFragment sets, not in the fragment's arguments.
 */
package com.vallenex.itvfusion.tv.yourtv.recordings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * The quota screen over the activity: Cancel closes it; Continue records the program again with the
 * given parameters, tells the listener and closes it.
 */
public class InsufficientQuotaFragment extends Fragment implements QuotaView.QuotaViewListener {
    public static final String TAG = "InsufficientQuotaFragment";
    private QuotaView.QuotaViewListener listener;
    private TvProgram program;
    private RecordingsDataManager_v3.RecordParameters parameters;

    public static void showQuotaFragment(SingleActivity activity, QuotaView.QuotaViewListener listener, TvProgram program,
                                         RecordingsDataManager_v3.RecordParameters parameters) {
        InsufficientQuotaFragment fragment = new InsufficientQuotaFragment();
        fragment.listener = listener;
        fragment.program = program;
        fragment.parameters = parameters;
        // Pushed under TAG, so close() pops exactly this entry; commitAllowingStateLoss lets it
        // show even after the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, TAG).addToBackStack(TAG).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code with the program's title in its message; this fragment is the view's
        // listener.
        return new QuotaView(inflater.getContext(), program.getTitle(), this);
    }

    @Override
    public void onInsufficientQuotaCancel() {
        // The entry is popped first, then the listener hears of the cancel.
        close();
        listener.onInsufficientQuotaCancel();
    }

    @Override
    public void onInsufficientQuotaContinue() {
        // Waits for the session's managers, then chains the record request; onArrival gets the new
        // recording's id.
        ItvSession.getInstance().home()
                .also((ManagerHolder holder) -> holder.recordings_v3.promiseRecord(program, parameters, false))
                .subscribe(new Promise.UICallback<String>(this) {
                    @Override
                    protected void onArrival(String recordingId) {
                        // A program whose start is still ahead, for example one starting in an
                        // hour, gets the scheduled message; one already running gets the started
                        // message.
                        boolean future = program.getStartDateTime() > System.currentTimeMillis();
                        TvUtils.showToast(getActivity(), future ? R.string.program_scheduled_for_recording : R.string.recording_started, Toast.LENGTH_SHORT);
                        close();
                        listener.onInsufficientQuotaContinue();
                    }

                    @Override
                    protected void onError(Exception error) {
                        // A failed request shows an error toast, closes the screen and reaches the
                        // listener as a cancel, not as a continue.
                        TvUtils.showToast(getActivity(), R.string.error_fragment_message, Toast.LENGTH_LONG);
                        close();
                        listener.onInsufficientQuotaCancel();
                    }
                });
    }

    private void close() {
        // POP_BACK_STACK_INCLUSIVE pops the TAG entry itself together with any entries above it.
        requireActivity().getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
