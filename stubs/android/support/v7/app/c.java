// Stand-in for AppCompatActivity under its shrunk name c: the same activity, nothing added.
package android.support.v7.app;

public class c extends AppCompatActivity {
}
