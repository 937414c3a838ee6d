/*
 * Reads a WAV file as mono float samples, takes the sample rate from the file's header, vocodes
 * the samples with an optional voice name, and prints the song's tempo and every note.
 */
import java.io.File;

import javax.sound.sampled.AudioSystem;

import me.galvefen.notematicVocoder.SpeechVocoder;
import me.galvefen.notematicVocoder.SpeechVocoder.SongData;
import me.galvefen.notematicVocoder.SpeechVocoder.SongNoteData;

/**
 * Example caller: vocodes a WAV file and prints the song.
 * Run after `mvn -q compile` with: java -cp target/classes examples/VocodeWav.java speech.wav [male]
 */
public class VocodeWav {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: VocodeWav <file.wav> [voice]");
            // Exit status 2 marks a usage error, so nothing runs without a path.
            System.exit(2);
        }
        File wav = new File(args[0]);
        // readWav returns only samples, so the rate is read from the header separately.
        float sampleRate = AudioSystem.getAudioFileFormat(wav).getFormat().getSampleRate();
        float[] samples = SpeechVocoder.readWav(wav);
        // A second argument such as "male" picks the voice; without one, the default voice is
        // used.
        SongData song = args.length > 1
                ? SpeechVocoder.vocode(samples, sampleRate, args[1])
                : SpeechVocoder.vocode(samples, sampleRate);

        System.out.println("tempo " + song.tempo + ", " + song.notes.size() + " notes");
        for (SongNoteData note : song.notes) {
            System.out.printf("tick %d  %s  pitch %.3f  volume %.2f%n", note.when, note.instrument, note.note, note.volume);
        }
    }
}
