package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the mail app with a new message to getContactEmail() and closes itself.
 */
public abstract class BaseContactActivity extends AppCompatActivity {

    protected abstract String getContactEmail();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getContactEmail())));
        finish();
    }
}
