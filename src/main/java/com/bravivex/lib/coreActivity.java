package com.bravivex.lib;

import com.ixremex.lib.CoreActivity;

public class coreActivity extends CoreActivity {
}
