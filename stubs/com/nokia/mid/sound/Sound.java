// Stand-in for Nokia's device sound API, which no registry serves: only what SoundManager calls.
package com.nokia.mid.sound;

public class Sound {

    /**
     * Does nothing here, whereas Nokia's stop halts playback.
     */
    public void stop() {
    }

}
