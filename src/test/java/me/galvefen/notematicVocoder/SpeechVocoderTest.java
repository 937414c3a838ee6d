package me.galvefen.notematicVocoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.galvefen.notematicVocoder.SpeechVocoder.SongData;
import me.galvefen.notematicVocoder.SpeechVocoder.SongNoteData;

class SpeechVocoderTest {

    private static final float RATE = 44100f;
    private static final int HOP = 2205; // 50 ms at 44100 Hz
    private static final Set<String> VOICED = Set.of("bell", "flute", "harp", "guitar", "bass");

    @TempDir
    Path dir;

    private File wav(String name, AudioFormat format, byte[] data) throws Exception {
        File file = dir.resolve(name).toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Sums sines given as frequency, amplitude pairs. */
    private static float[] tones(int length, double... freqAmp) {
        float[] s = new float[length];
        for (int i = 0; i < length; i++) {
            for (int k = 0; k < freqAmp.length; k += 2) {
                s[i] += (float) (freqAmp[k + 1] * Math.sin(2 * Math.PI * freqAmp[k] * i / RATE));
            }
        }
        return s;
    }

    /** Fills samples from the given index on with seeded white noise. */
    private static float[] noise(float[] samples, int from, long seed) {
        Random random = new Random(seed);
        for (int i = from; i < samples.length; i++) {
            samples[i] = (float) (random.nextGaussian() * 0.2);
        }
        return samples;
    }

    /** Writes samples as a 16-bit mono WAV and reads them back, as a caller does. */
    private float[] throughWav(float[] samples) throws Exception {
        byte[] data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int v = Math.round(samples[i] * 32767);
            data[2 * i] = (byte) v;
            data[2 * i + 1] = (byte) (v >> 8);
        }
        return SpeechVocoder.readWav(wav("in.wav", new AudioFormat(RATE, 16, 1, true, false), data));
    }

    private static SongNoteData loudest(SongData song) {
        return song.notes.stream().max((a, b) -> Double.compare(a.volume, b.volume)).orElseThrow();
    }

    private static List<String> instrumentsAt(SongData song, int tick) {
        return song.notes.stream().filter(n -> n.when == tick).map(n -> n.instrument).collect(Collectors.toList());
    }

    @Test
    void readWavScales16BitMono() throws Exception {
        byte[] data = {0, (byte) 0x80, 0, 0x40, (byte) 0xFF, 0x7F}; // -32768, 16384, 32767
        float[] s = SpeechVocoder.readWav(wav("m.wav", new AudioFormat(8000f, 16, 1, true, false), data));
        assertArrayEquals(new float[] {-1.0f, 0.5f, 32767 / 32768f}, s);
    }

    @Test
    void readWavMixesStereoAndWidens8Bit() throws Exception {
        byte[] stereo = {0, 0x40, 0, (byte) 0xC0, 0, 0x20, 0, 0}; // (16384, -16384), (8192, 0)
        assertArrayEquals(new float[] {0.0f, 0.125f},
                SpeechVocoder.readWav(wav("s.wav", new AudioFormat(8000f, 16, 2, true, false), stereo)));

        byte[] unsigned8 = {0, (byte) 128, (byte) 255};
        float[] s = SpeechVocoder.readWav(wav("u8.wav",
                new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8000f, 8, 1, 1, 8000f, false), unsigned8));
        assertEquals(3, s.length);
        assertEquals(-1.0f, s[0]);
        assertEquals(0.0f, s[1]);
        assertTrue(s[2] > 0.99f && s[2] < 1.0f, "255 reads just under 1.0: " + s[2]);
    }

    @Test
    void readWavRejectsNonAudio() throws Exception {
        File text = Files.writeString(dir.resolve("notes.wav"), "not audio at all, just some text").toFile();
        assertThrows(UnsupportedAudioFileException.class, () -> SpeechVocoder.readWav(text));
    }

    @Test
    void vocodeTurnsToneIntoVoicedNotesAndSilenceIntoNothing() throws Exception {
        // A 440 Hz tone with five weaker overtones has more strong peaks than six notes hold.
        float[] samples = new float[HOP * 4];
        float[] voiced = tones(HOP * 2, 440, 0.5, 880, 0.1, 1320, 0.1, 1760, 0.1, 2200, 0.1, 2640, 0.1);
        System.arraycopy(voiced, 0, samples, 0, HOP * 2);
        SongData song = SpeechVocoder.vocode(throughWav(samples), RATE);

        assertEquals(1.0, song.tempo);
        assertEquals(6, instrumentsAt(song, 0).size());
        assertEquals(6, instrumentsAt(song, 1).size());
        for (SongNoteData n : song.notes) {
            assertTrue(n.when < 2, "silent frames give nothing");
            assertTrue(VOICED.contains(n.instrument), n.instrument);
            assertTrue(n.note >= 0.5 && n.note <= 2.0 && n.volume >= 0.1 && n.volume <= 1.0);
        }
        // 440 Hz is MIDI 69: harp (center 66) is nearer than flute (center 78).
        SongNoteData main = loudest(song);
        assertEquals("harp", main.instrument);
        assertEquals(Math.pow(2, 3 / 12.0), main.note, 1e-9);

        assertTrue(SpeechVocoder.vocode(new float[0], RATE).notes.isEmpty());
        assertTrue(SpeechVocoder.vocode(new float[HOP * 3], RATE).notes.isEmpty());
    }

    @Test
    void maleVoiceShiftsEightSemitonesDown() throws Exception {
        float[] samples = throughWav(tones(HOP * 2, 440, 0.5));
        // MIDI 61 after the shift: harp (center 66) still beats guitar (center 54).
        SongNoteData male = loudest(SpeechVocoder.vocode(samples, RATE, "male"));
        assertEquals("harp", male.instrument);
        assertEquals(Math.pow(2, -5 / 12.0), male.note, 1e-9);

        assertEquals(Math.pow(2, 3 / 12.0), loudest(SpeechVocoder.vocode(samples, RATE, "female")).note, 1e-9);
    }

    @Test
    void instrumentTiesGoHigherAndHighPitchesClampToBell() {
        // 523.25 Hz is MIDI 72, six semitones from both flute and harp.
        SongNoteData tie = loudest(SpeechVocoder.vocode(tones(HOP, 523.25, 0.5), RATE));
        assertEquals("flute", tie.instrument);
        assertEquals(Math.pow(2, -6 / 12.0), tie.note, 1e-9);

        // Alone, a 4.7 kHz tone crosses zero often enough to count as noise.
        assertFalse(instrumentsAt(SpeechVocoder.vocode(tones(HOP, 4700, 0.5), RATE), 0).contains("bell"));
        // Under a strong low tone it is voiced: MIDI 110 clamps to 102, the top of bell.
        SongData song = SpeechVocoder.vocode(tones(HOP, 200, 0.5, 4700, 0.1), RATE);
        List<SongNoteData> bells = song.notes.stream().filter(n -> n.instrument.equals("bell")).collect(Collectors.toList());
        assertEquals(1, bells.size());
        assertEquals(2.0, bells.get(0).note, 1e-9);
    }

    @Test
    void noiseBurstAfterSilenceIsPercussionThenFricative() {
        SongData song = SpeechVocoder.vocode(noise(new float[HOP * 4], HOP * 2, 7), RATE);
        // White noise has a high spectral centroid, so the burst is a snare.
        assertEquals(List.of("minecraft:block.note_block.snare"), instrumentsAt(song, 2));
        assertEquals(List.of("minecraft:entity.tnt.primed"), instrumentsAt(song, 3));
        assertEquals(2, song.notes.size());

        // After a tone of amplitude 0.5, hiss of RMS 0.2 is about -8 dB, a volume of 27/35 before
        // the fricative's factor of 0.8.
        float[] toneThenHiss = noise(new float[HOP * 6], HOP * 3, 7);
        System.arraycopy(tones(HOP * 3, 440, 0.5), 0, toneThenHiss, 0, HOP * 3);
        SongNoteData hiss = SpeechVocoder.vocode(toneThenHiss, RATE).notes.stream().filter(n -> n.when == 5).findFirst().orElseThrow();
        assertEquals("minecraft:entity.tnt.primed", hiss.instrument);
        assertEquals(0.8 * 27 / 35, hiss.volume, 0.03);
    }

    @Test
    void hopFloorsAt128AndTrailingPartialFrameIsDropped() {
        // At 2000 Hz a 50 ms hop would be 100 samples; the floor makes it 128, so 511 samples hold
        // three whole frames and a partial one.
        SongData song = SpeechVocoder.vocode(noise(new float[128 * 3 + 127], 0, 3), 2000f);
        assertEquals(List.of(0, 1, 2), song.notes.stream().map(n -> n.when).collect(Collectors.toList()));
        // A burst whose spectrum sits below 1200 Hz is a click.
        assertEquals("minecraft:block.cherry_wood_button.click_on", song.notes.get(0).instrument);
    }
}
