/*
 * Turns speech samples into a timeline of game sound events, one analysis frame per tick. readWav
 * decodes an audio file into mono floats, and vocode then makes two passes over hop-sized frames.
 * The first pass finds the largest spectral magnitude in the file. The second pass classifies each
 * frame as silent, unvoiced or voiced: unvoiced frames become percussive or hiss sounds, and
 * voiced frames yield pitched instrument notes through popNearestCandidate and addVoicedPeakNote.
 * The formant estimates and the previous RMS carry from frame to frame, so frames must be handled
 * in order.
 */
package me.galvefen.notematicVocoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class SpeechVocoder {

    /**
     * A single sound event, where when is the frame index from vocode and several events may share
     * one frame.
     */
    public static class SongNoteData {
        public String instrument;
        public double note;   // Pitch multiplier (0.5 - 2.0)
        public double volume; // (0.0 - 1.0)
        public int when;

        public SongNoteData(String instrument, double note, double volume, int when) {
            this.instrument = instrument;
            this.note = note;
            this.volume = volume;
            this.when = when;
        }
    }

    /**
     * vocode always sets tempo to 1.0 and appends notes in frame order.
     */
    public static class SongData {
        public double tempo = 1.0;
        public List<SongNoteData> notes = new ArrayList<>();
    }

    // --- Structural Helpers ---

    private static class Peak {
        /**
         * Frequency is the centre of an FFT bin in Hz; padding peaks use 1000 Hz with magnitude
         * 1e-5.
         */
        double frequency;
        double magnitude;

        Peak(double frequency, double magnitude) {
            this.frequency = frequency;
            this.magnitude = magnitude;
        }
    }

    /**
     * Each catalog range spans 24 semitones with its centre in the middle, and neighbouring ranges
     * overlap by 12, so a note played at centreMidi has pitch 1.0 and the range edges give 0.5 and
     * 2.0 (bell: 78 gives 0.5, 102 gives 2.0).
     */
    private static class InstrumentMapping {
        String name;
        int minMidi;
        int maxMidi;
        int centerMidi;

        InstrumentMapping(String name, int minMidi, int maxMidi, int centerMidi) {
            this.name = name;
            this.minMidi = minMidi;
            this.maxMidi = maxMidi;
            this.centerMidi = centerMidi;
        }
    }

    // Tessitura Instrument catalog from highest to lowest
    private static final List<InstrumentMapping> INSTRUMENTS = List.of(
            new InstrumentMapping("bell",   78, 102, 90),
            new InstrumentMapping("flute",  66,  90, 78),
            new InstrumentMapping("harp",   54,  78, 66),
            new InstrumentMapping("guitar", 42,  66, 54),
            new InstrumentMapping("bass",   30,  54, 42)
    );

    // --- Main Methods ---

    public static float[] readWav(File wavFile) throws Exception {
        // Convert to mono 16-bit PCM
        AudioInputStream ais = AudioSystem.getAudioInputStream(wavFile);
        AudioFormat format = ais.getFormat();
        // Signed 16-bit little-endian mono with 2-byte frames, which the byte loop below relies
        // on.
        AudioFormat targetFormat = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                format.getSampleRate(),
                16,
                1, // mono
                2,
                format.getSampleRate(),
                false
        );
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the sample layout changes. The sample rate stays the same as the source. Both
        // streams are closed even when the conversion or a read throws.
        try (ais; AudioInputStream targetAis = AudioSystem.getAudioInputStream(targetFormat, ais)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = targetAis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
        }

        byte[] audioBytes = baos.toByteArray();
        // Integer division drops a trailing odd byte.
        int numSamples = audioBytes.length / 2;
        float[] samples = new float[numSamples];
        for (int i = 0; i < numSamples; i++) {
            // The low byte is masked so it is not sign-extended, while the high byte keeps its
            // sign; bytes 0x00,0x80 give -32768, which maps to -1.0, and 0xFF,0x7F give 32767,
            // which maps to just under 1.0.
            int low = audioBytes[i * 2] & 0xFF;
            int high = audioBytes[i * 2 + 1];
            short sampleVal = (short) ((high << 8) | low);
            samples[i] = sampleVal / 32768.0f; // Normalize [-1.0, 1.0]
        }

        return samples;
    }

    /**
     * Converts a single 32-bit float sample array into a fully sequenced SongData timeline.
     */
    public static SongData vocode(float[] samples, float sampleRate) {
        // Any voice other than "male" leaves pitches unshifted.
        return vocode(samples, sampleRate, "female");
    }

    public static SongData vocode(float[] samples, float sampleRate, String voice) {
        SongData songData = new SongData();
        // Fixed tempo: one analysis frame per tick
        songData.tempo = 1.0;

        // At 44100 Hz the hop is 2205 samples, and the FFT grows to 4096 so that it covers at
        // least two hops; at 16000 Hz the hop is 800 and the FFT is 2048.
        int hopSize = (int) (sampleRate * 0.05); // 50ms analysis step
        // The floor applies only below 2560 Hz.
        if (hopSize < 128) hopSize = 128;

        int fftSize = 1024; // Power of 2
        // Doubling keeps the size a power of two, which the bit reversal in fft requires.
        while (fftSize < hopSize * 2) {
            fftSize *= 2;
        }

        // Pass 1: Global Peak Analysis (Normalize relative maximum levels accurately)
        double maxMagInFile = 0.001;
        // A trailing partial hop is never analysed, and input shorter than one hop gives an empty
        // note list; maxMagInFile starts at 0.001 so that later divisions by it stay finite.
        int totalFrames = samples.length / hopSize;
        for (int f = 0; f < totalFrames; f++) {
            int startSample = f * hopSize;
            if (startSample + hopSize > samples.length) break;

            int center = startSample + hopSize / 2;
            // The window is centred on the hop and reaches beyond it on both sides (at 44100 Hz it
            // starts 946 samples before the hop), with zeros outside the signal.
            int fftStart = center - fftSize / 2;
            double[] re = new double[fftSize];
            for (int n = 0; n < fftSize; n++) {
                int idx = fftStart + n;
                if (idx >= 0 && idx < samples.length) {
                    re[n] = samples[idx];
                } else {
                    re[n] = 0.0;
                }
            }
            // Apply Hann window
            for (int n = 0; n < fftSize; n++) {
                // A symmetric Hann window, zero at both ends and 1 in the middle.
                double w = 0.5 * (1.0 - Math.cos(2.0 * Math.PI * n / (fftSize - 1)));
                re[n] *= w;
            }
            double[] im = new double[fftSize];
            fft(re, im);
            // Only bins 0 to fftSize/2 are used because the spectrum of a real input is mirrored.
            for (int k = 0; k <= fftSize / 2; k++) {
                double mag = Math.sqrt(re[k] * re[k] + im[k] * im[k]);
                if (mag > maxMagInFile) maxMagInFile = mag;
            }
        }

        // --- Formant Continuity Tracking (Vowel Smoother) ---
        // Tracked slowly changing F1, F2, F3 formant resonance targets
        double f1 = 500.0;
        // These seed the nearest-peak search in the first voiced frame.
        double f2 = 1500.0;
        double f3 = 2500.0;

        // The RMS of the previous frame, used only to detect plosive onsets.
        double prevRms = 0.0;

        // Pass 2: Extraction Loop
        for (int f = 0; f < totalFrames; f++) {
            int startSample = f * hopSize;
            if (startSample + hopSize > samples.length) break;

            // ZCR and short-time RMS calculations
            double sumSq = 0.0;
            double zcCount = 0.0;
            // Zero crossings are sign changes between adjacent samples in the hop, with 0 counted
            // as positive.
            for (int n = 0; n < hopSize; n++) {
                int idx = startSample + n;
                float s = samples[idx];
                sumSq += s * s;
                if (n > 0) {
                    float sPrev = samples[idx - 1];
                    int sign1 = (s >= 0 ? 1 : -1);
                    int sign2 = (sPrev >= 0 ? 1 : -1);
                    if (sign1 != sign2) {
                        zcCount++;
                    }
                }
            }
            double rms = Math.sqrt(sumSq / hopSize);
            // There are hopSize-1 adjacent pairs, so zcr lies between 0 and 1.
            double zcr = zcCount / (hopSize - 1); // 0.0 to 1.0

            // Calculate FFT
            int center = startSample + hopSize / 2;
            int fftStart = center - fftSize / 2;
            // Repeats the windowed transform from pass 1 so that these magnitudes share
            // maxMagInFile's scale.
            double[] re = new double[fftSize];
            for (int n = 0; n < fftSize; n++) {
                int idx = fftStart + n;
                if (idx >= 0 && idx < samples.length) {
                    re[n] = samples[idx];
                } else {
                    re[n] = 0.0;
                }
            }

            for (int n = 0; n < fftSize; n++) {
                double w = 0.5 * (1.0 - Math.cos(2.0 * Math.PI * n / (fftSize - 1)));
                re[n] *= w;
            }
            double[] im = new double[fftSize];
            fft(re, im);

            int halfSize = fftSize / 2;
            double[] magnitude = new double[halfSize + 1];
            double sumMag = 0.0;
            double sumLogMag = 0.0;
            double weightedCentroidSum = 0.0;

            for (int k = 0; k <= halfSize; k++) {
                magnitude[k] = Math.sqrt(re[k] * re[k] + im[k] * im[k]);
                // The bin spacing is sampleRate/fftSize, about 10.77 Hz at 44100 Hz with 4096
                // points.
                double freq = k * ((double) sampleRate / fftSize);
                sumMag += magnitude[k];
                // The 1e-10 keeps log away from zero for empty bins.
                sumLogMag += Math.log(magnitude[k] + 1e-10);
                weightedCentroidSum += freq * magnitude[k];
            }

            double arithmeticMean = sumMag / (halfSize + 1);
            double geometricMean = Math.exp(sumLogMag / (halfSize + 1));
            // Flatness nears 1 for a flat, noise-like spectrum and nears 0 when a few bins
            // dominate.
            double spectralFlatness = (arithmeticMean > 1e-10) ? geometricMean / arithmeticMean : 0.0;
            double spectralCentroid = (sumMag > 1e-10) ? weightedCentroidSum / sumMag : 0.0;

            // --- VAD & VUV Classification Switch ---
            boolean isSilence = (rms < 0.006);
            // Unvoiced is high-frequency, noisy fricatives like 'S', 'F', 'SH', 'T'
            boolean isUnvoiced = !isSilence && (zcr > 0.14 || (zcr > 0.08 && spectralFlatness > 0.18));

            // The silence threshold of 0.006 is about -44 dB relative to full scale.
            if (isSilence) {
                // Keep old formants decaying gracefully during short pauses
                f1 = f1 * 0.9 + 50.0;
                f2 = f2 * 0.9 + 150.0;
                f3 = f3 * 0.9 + 250.0;
                // prevRms is still updated, so speech after a pause can register as a plosive.
                prevRms = rms;
                continue; // Skip to next 50ms frame
            }

            if (isUnvoiced) {
                // Check for high spectral bursts / transients
                double rmsDelta = rms - prevRms;
                // A plosive is a jump of more than 0.015 in RMS from a frame quieter than 0.012.
                boolean isPlosive = (rmsDelta > 0.015 && prevRms < 0.012);

                // Volume from the level on a -35 dB to 0 dB scale. A Hann-windowed sine of amplitude
                // A peaks at about A * fftSize / 4, so the file maximum is scaled back to the time
                // domain before the RMS is compared with it.
                double volDb = 20.0 * Math.log10(rms / (maxMagInFile * 4.0 / fftSize + 1e-5));
                // -35 dB maps to 0 and 0 dB maps to 1, with a floor of 0.1; -17.5 dB gives 0.5.
                double volume = Math.max(0.1, Math.min(1.0, (volDb - (-35.0)) / 35.0));

                if (isPlosive) {
                    // The spectral centroid in Hz chooses among the burst sounds.
                    if (spectralCentroid < 1200.0) {
                        // Hard bass burst (T pops)
                        songData.notes.add(new SongNoteData("minecraft:block.cherry_wood_button.click_on", 1.0, volume * 1.0, f));
                    } else if (spectralCentroid < 3500.0) {
                        // Plosive CH / K sound
                        songData.notes.add(new SongNoteData("minecraft:block.note_block.hat", 1.0, volume * 0.9, f));
                    } else {
                        // Snare hit for high spectral burst
                        songData.notes.add(new SongNoteData("minecraft:block.note_block.snare", 1.0, volume * 0.8, f));
                    }
                } else {
                    // Static fricative / hiss phase S / F sound
                    if (rms < 0.015) {
                        // Quiet fricatives below 0.015 RMS use this sound at half volume whatever
                        // their centroid.
                        songData.notes.add(new SongNoteData("minecraft:block.amethyst_block.chime", 1.0, volume * 0.5, f));
                    } else if (spectralCentroid > 6500.0) {
                        // Bright fricative S or SS sounds
                        songData.notes.add(new SongNoteData("minecraft:entity.tnt.primed", 1.0, volume * 0.8, f));
                    } else {
                        // Mid-band CH / FF sound
                        songData.notes.add(new SongNoteData("minecraft:entity.tnt.primed", 0.6, volume * 0.7, f));
                    }
                }
            } else {
                // --- Voiced Frame - Formant Analysis ---
                List<Peak> peaks = new ArrayList<>();
                // Peaks must be strictly higher than both neighbours, so flat tops, bin 0 and the
                // Nyquist bin are never picked.
                for (int k = 1; k < halfSize; k++) {
                    if (magnitude[k] > magnitude[k - 1] && magnitude[k] > magnitude[k + 1]) {
                        double freq = k * ((double) sampleRate / fftSize);
                        // Formant detection range: 80 Hz to 5000 Hz
                        if (freq > 80.0 && freq < 5000.0) {
                            peaks.add(new Peak(freq, magnitude[k]));
                        }
                    }
                }

                // Highest relative resonances
                peaks.sort((p1, p2) -> Double.compare(p2.magnitude, p1.magnitude));

                // Extract Top 8 candidates to run a smart polyphonic formant-nearest tracker match
                List<Peak> candidates = new ArrayList<>();
                // Takes the eight strongest peaks, since the list is sorted by descending
                // magnitude.
                for (int i = 0; i < Math.min(8, peaks.size()); i++) {
                    candidates.add(peaks.get(i));
                }

                // Pad candidates if too few peaks found
                while (candidates.size() < 3) {
                    // Padding guarantees that the three pops below find a candidate; padded
                    // formants still sound at the 0.1 volume floor.
                    candidates.add(new Peak(1000.0, 1e-5));
                }

                // Track F1, F2, F3 harmonics smoothly using distance search
                Peak f1Peak = popNearestCandidate(candidates, f1);
                Peak f2Peak = popNearestCandidate(candidates, f2);
                Peak f3Peak = popNearestCandidate(candidates, f3);

                f1 = f1Peak.frequency;
                f2 = f2Peak.frequency;
                f3 = f3Peak.frequency;

                // Translate formants to Minecraft notes and instruments
                addVoicedPeakNote(songData, f1, f1Peak.magnitude, maxMagInFile, f, voice);
                addVoicedPeakNote(songData, f2, f2Peak.magnitude, maxMagInFile, f, voice);
                addVoicedPeakNote(songData, f3, f3Peak.magnitude, maxMagInFile, f, voice);

                // Also add unassigned high magnitude candidates to get rich texture
                int extraCount = 0;
                // Up to five leftovers remain, and at most three that exceed 5% of the file
                // maximum are added, so a voiced frame yields three to six notes.
                for (Peak extra : candidates) {
                    if (extra.magnitude > maxMagInFile * 0.05 && extraCount < 3) {
                        addVoicedPeakNote(songData, extra.frequency, extra.magnitude, maxMagInFile, f, voice);
                        extraCount++;
                    }
                }
            }

            prevRms = rms;
        }

        return songData;
    }

    // Helper to pop nearest frequency matching formant to retain continuity
    private static Peak popNearestCandidate(List<Peak> candidates, double targetFreq) {
        // The list must be non-empty. Because the comparison is strict, a tie keeps the earlier
        // candidate, which is the stronger one.
        int bestIdx = 0;
        double minDiff = Double.MAX_VALUE;
        for (int i = 0; i < candidates.size(); i++) {
            double diff = Math.abs(candidates.get(i).frequency - targetFreq);
            if (diff < minDiff) {
                minDiff = diff;
                bestIdx = i;
            }
        }
        return candidates.remove(bestIdx);
    }

    private static void addVoicedPeakNote(SongData songData, double freq, double magnitude, double maxMagInFile, int tick, String voice) {
        // Standard MIDI numbering: 220 Hz gives 57, and the 1000 Hz padding gives 83.2, which
        // rounds to 83.
        double midiFloat = 69.0 + 12.0 * Math.log(freq / 440.0) / Math.log(2.0);
        // Shift pitch down 8 semitones for male voices
        if ("male".equalsIgnoreCase(voice)) {
            // The shift applies only when voice equals "male", ignoring case.
            midiFloat -= 8.0;
        }
        int midi = (int) Math.round(midiFloat);

        // Clamping to 30..102 keeps the note inside the catalog's overall span, which the ranges
        // cover without gaps.
        if (midi < 30) midi = 30;
        if (midi > 102) midi = 102;

        InstrumentMapping bestInst = null;
        double minDistance = Double.MAX_VALUE;

        // A note falls in one or two overlapping ranges.
        List<InstrumentMapping> candidates = new ArrayList<>();
        for (InstrumentMapping inst : INSTRUMENTS) {
            if (midi >= inst.minMidi && midi <= inst.maxMidi) {
                candidates.add(inst);
            }
        }

        if (!candidates.isEmpty()) {
            for (InstrumentMapping inst : candidates) {
                // The closest centre wins, and a tie goes to the earlier, higher instrument; midi
                // 60 is 6 from both harp and guitar, so harp plays it at pitch 2^(-6/12), about
                // 0.707, while midi 57 goes to guitar at about 1.189.
                double dist = Math.abs(midi - inst.centerMidi);
                if (dist < minDistance) {
                    minDistance = dist;
                    bestInst = inst;
                }
            }
        } else {
            for (InstrumentMapping inst : INSTRUMENTS) {
                double dist;
                if (midi < inst.minMidi) dist = inst.minMidi - midi;
                else dist = midi - inst.maxMidi;
                if (dist < minDistance) {
                    minDistance = dist;
                    bestInst = inst;
                }
            }
            if (midi < bestInst.minMidi) midi = bestInst.minMidi;
            if (midi > bestInst.maxMidi) midi = bestInst.maxMidi;
        }

        // Because the distance from the centre is at most 12, pitch stays between 0.5 and 2.0.
        double pitch = Math.pow(2.0, (midi - bestInst.centerMidi) / 12.0);

        double db = 20.0 * Math.log10(magnitude / (maxMagInFile + 1e-8));
        // -30 dB relative to the file maximum maps to 0 and 0 dB maps to 1, with a floor of 0.1; a
        // peak at half the maximum (-6 dB) gives about 0.8.
        double volume = Math.max(0.1, Math.min(1.0, (db - (-30.0)) / 30.0));

        songData.notes.add(new SongNoteData(bestInst.name, pitch, volume, tick));
    }

    // Iterative In-Place Cooley-Tukey FFT
    private static void fft(double[] re, double[] im) {
        // n must be a power of two; the forward transform is unscaled, so magnitudes grow with n,
        // which is why vocode scales by 4/fftSize.
        int n = re.length;
        // Bit-reverse
        int j = 0;
        // j tracks the bit-reversed value of i by adding one from the top bit, and each pair is
        // swapped once because of the check i < j.
        for (int i = 0; i < n; i++) {
            if (i < j) {
                double tempRe = re[i];
                re[i] = re[j];
                re[j] = tempRe;
                double tempIm = im[i];
                im[i] = im[j];
                im[j] = tempIm;
            }
            int m = n >> 1;
            while (m >= 1 && j >= m) {
                j -= m;
                m >>= 1;
            }
            j += m;
        }

        // Butterfly stages double len, and the twiddle factor advances by complex multiplication
        // with e^(-2πi/len) instead of a fresh cos and sin for each k.
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2.0 * Math.PI / len;
            double wlenRe = Math.cos(angle);
            double wlenIm = Math.sin(angle);
            for (int i = 0; i < n; i += len) {
                double wRe = 1.0;
                double wIm = 0.0;
                for (int k = 0; k < len / 2; k++) {
                    int u = i + k;
                    int v = i + k + len / 2;
                    double tReVal = re[v] * wRe - im[v] * wIm;
                    double tImVal = re[v] * wIm + im[v] * wRe;
                    re[v] = re[u] - tReVal;
                    im[v] = im[u] - tImVal;
                    re[u] = re[u] + tReVal;
                    im[u] = im[u] + tImVal;

                    double nextWRe = wRe * wlenRe - wIm * wlenIm;
                    double nextWIm = wRe * wlenIm + wIm * wlenRe;
                    wRe = nextWRe;
                    wIm = nextWIm;
                }
            }
        }
    }
}
