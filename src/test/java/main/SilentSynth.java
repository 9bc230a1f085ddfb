/*
 * Provides a MIDI device provider whose one device is a dynamic proxy that answers every
 * Synthesizer and Receiver call with a default for its return type. use points the
 * javax.sound.midi default properties at this class and its device named "silent". getDevice
 * returns a new proxy whatever info it is given.
 */
package main;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test helper: a synthesizer that sounds nothing, so MicroEmulator's MIDI player runs on this
 * machine, which has no audio device for Java's own synthesizer.
 */
public class SilentSynth extends MidiDeviceProvider implements InvocationHandler {
    /**
     * MidiDevice.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("silent", "tests", "", "1") {
    };

    static void use() {
        System.setProperty("javax.sound.midi.Synthesizer", "main.SilentSynth#silent");
        System.setProperty("javax.sound.midi.Receiver", "main.SilentSynth#silent");
    }

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        return (MidiDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Synthesizer.class, Receiver.class}, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        Class type = method.getReturnType();
        // Returns INFO where a device info is asked for, the proxy itself where a Receiver is,
        // true for booleans, -1 for ints, 0 for longs, and a new empty list for lists. Everything
        // else gets null, void methods included; Object methods fall under the same rules, so
        // equals answers true and hashCode -1.
        return type == MidiDevice.Info.class ? INFO : type == Receiver.class ? proxy : type == boolean.class ? Boolean.TRUE
                : type == int.class ? (Object) Integer.valueOf(-1) : type == long.class ? (Object) Long.valueOf(0)
                : type == java.util.List.class ? new ArrayList() : null;
    }
}
