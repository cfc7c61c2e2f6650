package tv.zalvilio.flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

import app.platform.TextFieldViewFactory;
import app.plugin.AppPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.zalvilio.flutter.plugins.VideoPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private FlutterEngine engine;
    private final Map<String, Object> args = new HashMap<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
        args.put("label", "User");
        args.put("channelName", "login/user");
        args.put("valueKey", "name");
    }

    @Test
    public void startRegistersChannelsAndTextFieldView() {
        assertTrue(engine.getDartExecutor().handlers.get("tv.zalvilio.flutter/talk") instanceof AppPlugin);
        assertTrue(engine.getDartExecutor().handlers.get("tv.zalvilio.flutter/video") instanceof VideoPlugin);
        assertTrue(factory() instanceof TextFieldViewFactory);
    }

    @Test
    public void textFieldShowsItsArgumentsAndSendsTypedText() {
        args.put("initialValue", "bob");
        EditText field = (EditText) factory().create(activity, 3, args).getView();
        assertEquals("User", field.getHint().toString());
        assertEquals("bob", field.getText().toString());
        assertEquals(0, field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setText("alice");
        List<Object[]> sent = engine.getDartExecutor().sent;
        assertArrayEquals(new Object[]{"login/user", "name", "alice"}, sent.get(sent.size() - 1));
    }

    @Test
    public void obscureTextMasksTheInput() {
        args.put("obscureText", true);
        EditText field = (EditText) factory().create(activity, 4, args).getView();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertEquals("", field.getText().toString());
    }

    @Test(expected = NullPointerException.class)
    public void missingRequiredArgumentFails() {
        args.remove("label");
        factory().create(activity, 5, args);
    }

    private PlatformViewFactory factory() {
        return engine.getPlatformViewsController().getRegistry().factories.get("tv.zalvilio.flutter/AndroidTextField");
    }
}
