import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/* Starts the built suite in MicroEmulator without a window, inside this JVM, and plays it through
   the phone's own keys. The game's classes live in the MIDlet's class loader: they are reached by name. */
class Phone {

    final MIDlet midlet;

    /**
     * Each button's name maps to the time of its last release, which down waits on.
     */
    private final Map<String, Long> released = new HashMap<>();

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    // the record store in memory, or "file" for one that lasts from one start to the next
    static Phone start(String rms) throws Exception
    {
        // Remember the MIDlet that is already current, so that one left from an earlier start in
        // this JVM is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();

        Headless.main(new String[] {"--rms", rms, "target/ionhawk.jad"});

        // Twenty seconds for the MIDlet to appear, and again for the game to reach screen state 2.
        long end = System.currentTimeMillis() + 20000;

        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }

            Thread.sleep(20);
        }

        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());

        // The frame rate is raised only after screen state 2 is reached.
        phone.waitFor(() -> phone.getInt("GameMain.screenState") == 2, 20000);

        // ten times the phone's 10 frames a second, so that whole levels fit in a test run
        phone.set("GameMain.framesPerSecond", 100);

        return phone;
    }

    static Phone start() throws Exception
    {
        return start("memory");
    }

    private Field field(String name) throws Exception
    {
        int dot = name.indexOf('.');

        // The name is "Class.field", split at the first dot; a name without a dot throws on
        // substring, and get and set report that as an AssertionError.
        Field field = midlet.getClass().getClassLoader().loadClass(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));

        field.setAccessible(true);

        return field;
    }

    Object get(String name)
    {
        try {
            // Static fields only: the receiver is null.
            return field(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name)
    {
        // Byte, short and int fields all come back as int, with a byte sign-extended.
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value)
    {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // a static method of the game, by name: "GameMain.readScore"
    Object call(String name, Object... args)
    {
        try {
            int dot = name.indexOf('.');

            return invoke(midlet.getClass().getClassLoader().loadClass(name.substring(0, dot)), null, name.substring(dot + 1), args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // a method of one of the game's objects
    static Object invokeOn(Object object, String name, Object... args)
    {
        return invoke(object.getClass(), object, name, args);
    }

    private static Object invoke(Class<?> type, Object object, String name, Object... args)
    {
        try {
            // Only methods declared on the type itself are searched, and argument types are not
            // compared: among overloads with the same number of parameters, whichever
            // getDeclaredMethods lists first is called.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);

                    // Boxed arguments are unboxed for primitive parameters; an exception thrown
                    // inside the method arrives wrapped and becomes an AssertionError.
                    return method.invoke(object, args);
                }
            }

            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // a button of the device's keypad: UP DOWN LEFT RIGHT SELECT SOFT1 SOFT2 0-9 ASTERISK POUND
    private J2SEButton button(String name)
    {
        Vector buttons = DeviceFactory.getDevice().getButtons();

        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);

            if (button.getName().equals(name)) {
                return button;
            }
        }

        throw new AssertionError("no button " + name);
    }

    private J2SEInputMethod keys()
    {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    void down(String name) throws InterruptedException
    {
        // the emulator delivers a release 50 ms late: a key pressed again before that stays released
        Long release = released.get(name);

        // For example, a release at 1000 ms makes a press at 1030 ms sleep 40 ms, until 1070,
        // which is 20 ms past the emulator's delay.
        if (release != null && System.currentTimeMillis() < release + 70) {
            Thread.sleep(release + 70 - System.currentTimeMillis());
        }

        keys().buttonPressed(button(name), '\0');
    }

    void up(String name)
    {
        keys().buttonReleased(button(name), '\0');

        released.put(name, System.currentTimeMillis());
    }

    void hold(String name, long ms) throws InterruptedException
    {
        down(name);

        Thread.sleep(ms);

        up(name);
    }

    // a tap, and a pause before the next one
    void press(String name) throws InterruptedException
    {
        hold(name, 30);

        // 150 ms is longer than the 70 ms gap that down waits for, so tapping the same key again
        // never sleeps there.
        Thread.sleep(150);
    }

    void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;

        // The condition is tested before any sleep, so one that already holds returns at once;
        // after that it is polled every 10 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }

            Thread.sleep(10);
        }
    }

    // the screen as the phone shows it now, 176 x 208 pixels of 0xRRGGBB
    int[] screen()
    {
        Image image = Image.createImage(176, 208);

        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(image.getGraphics());

        int[] rgb = new int[176 * 208];

        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);

        for (int i = 0; i < rgb.length; i++) {
            // getRGB puts alpha in the top byte; masking it off lets pixels compare as plain
            // 0xRRGGBB.
            rgb[i] &= 0xFFFFFF;
        }

        return rgb;
    }

    // the colour of a loaded image slot, as its flat placeholder has it
    int colour(int slot)
    {
        int[] rgb = new int[1];

        ((Image[]) get("TileMap.images"))[slot].getRGB(rgb, 0, 1, 0, 0, 1, 1);

        return rgb[0] & 0xFFFFFF;
    }

    // a field of one of the game's objects, such as a Sprite
    static int of(Object object, String name)
    {
        try {
            Field field = object.getClass().getDeclaredField(name);

            field.setAccessible(true);

            return ((Number) field.get(object)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void put(Object object, String name, int value)
    {
        try {
            Field field = object.getClass().getDeclaredField(name);

            field.setAccessible(true);

            // The value is narrowed to the field's type: 200 put into a byte field reads back
            // through of as -56.
            if (field.getType() == byte.class) {
                field.setByte(object, (byte) value);
            } else if (field.getType() == short.class) {
                field.setShort(object, (short) value);
            } else {
                field.setInt(object, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // the game slows to a frame a second, so that its thread idles while the next test runs
    void stop()
    {
        set("GameMain.framesPerSecond", 1);
    }
}
