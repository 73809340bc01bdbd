package com.privano.song.devpersia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of opening the info dialog.
 */
final class Audio526316$19
implements Runnable
{
    final Audio526316 outer;
    
    Audio526316$19(Audio526316 audio526316)
    {
        outer = audio526316;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
