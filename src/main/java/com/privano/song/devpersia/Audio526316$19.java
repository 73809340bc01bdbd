package com.privano.song.devpersia;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of opening the info dialog.
 */
final class Audio526316$19
implements Runnable
{
    final Audio526316 outer;
    
    Audio526316$19(Audio526316 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio526316.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
