/*
 * Declares DemoDashboard as a BaseActivity with no members of its own.
 */
package com.welritec.matkaresultsapps.Dashboard

import com.welritec.matkaresultsapps.Utils.BaseActivity

class DemoDashboard : BaseActivity()
