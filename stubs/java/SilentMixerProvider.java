/*
 * Supplies a Java Sound mixer whose only line type is a source data line. The mixer and its lines
 * are proxies that answer each method by name, and unknown methods return false, 0 or null.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines without one: a Java Sound mixer whose output lines take
 * the samples at the pace a real line would play them and discard them. With it MicroEmulator's MIDI
 * players open and play (silently). Registered in META-INF/services; put it on the classpath.
 */
public final class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Discards what it plays", "1") {};

    private static final Mixer MIXER = (Mixer) proxy(Mixer.class, new InvocationHandler() {
        public Object invoke(Object self, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getMixerInfo")) return INFO;
            if (name.equals("isLineSupported")) return ((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class);
            if (name.equals("getLine")) return line();
            if (name.equals("getSourceLineInfo")) return new Line.Info[] {new DataLine.Info(SourceDataLine.class, null)};
            if (name.equals("getTargetLineInfo")) return new Line.Info[0];
            if (name.equals("getSourceLines") || name.equals("getTargetLines")) return new Line[0];
            if (name.equals("getLineInfo")) return new Line.Info(Mixer.class);
            return common(self, m, args);
        }
    });

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException(String.valueOf(info));
        return MIXER;
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** An output line: write() waits as long as the samples would take to play, then drops them. */
    private static SourceDataLine line() {
        return (SourceDataLine) proxy(SourceDataLine.class, new InvocationHandler() {
            AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
            boolean open, running;
            long frames;

            public Object invoke(Object self, Method m, Object[] args) throws InterruptedException {
                String name = m.getName();
                if (name.equals("open")) {
                    if (args != null) format = (AudioFormat) args[0];
                    open = true;
                } else if (name.equals("close")) {
                    open = running = false;
                } else if (name.equals("start") || name.equals("stop")) {
                    running = name.equals("start");
                } else if (name.equals("write")) {
                    // A real line passes the bytes to the device and blocks only until they fit in
                    // its buffer. This one ignores the bytes and the open and running state and
                    // always sleeps for the full play time: 44100 bytes of the default 4-byte
                    // frames sleep 250 ms.
                    int length = (Integer) args[2];
                    frames += length / format.getFrameSize();
                    Thread.sleep((long) (1000L * length / format.getFrameSize() / format.getFrameRate()));
                    return length;
                } else if (name.equals("isOpen")) {
                    return open;
                } else if (name.equals("isRunning") || name.equals("isActive")) {
                    return running;
                } else if (name.equals("getFormat")) {
                    return format;
                } else if (name.equals("getBufferSize") || name.equals("available")) {
                    return (int) format.getFrameRate() / 10 * format.getFrameSize();
                } else if (name.equals("getFramePosition")) {
                    return (int) frames;
                } else if (name.equals("getLongFramePosition")) {
                    return frames;
                } else if (name.equals("getMicrosecondPosition")) {
                    return (long) (frames * 1000000 / format.getFrameRate());
                } else if (name.equals("getLevel")) {
                    return (float) AudioSystem.NOT_SPECIFIED;
                } else if (name.equals("getLineInfo")) {
                    return new DataLine.Info(SourceDataLine.class, format);
                } else {
                    return common(self, m, args);
                }
                return null;
            }
        });
    }

    /** What a mixer and a line answer alike: no controls, nothing to listen to, nothing to open. */
    private static Object common(Object self, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("getControls")) return new Control[0];
        if (name.equals("getControl")) throw new IllegalArgumentException("no controls");
        if (name.equals("equals")) return self == args[0];
        if (name.equals("hashCode")) return System.identityHashCode(self);
        if (name.equals("toString")) return "silent " + m.getDeclaringClass().getSimpleName();
        if (name.equals("getMaxLines")) return AudioSystem.NOT_SPECIFIED;
        Class<?> type = m.getReturnType();
        return type == boolean.class ? (Object) Boolean.FALSE : type == int.class ? (Object) 0 : null;
    }
}
