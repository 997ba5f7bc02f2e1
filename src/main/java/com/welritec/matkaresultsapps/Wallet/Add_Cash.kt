/*
 * Shows the wallet "add cash" screen: the user enters or picks an amount, it is checked against
 * the minimum and maximum deposit, and a UPI payment intent is launched. Each time the screen
 * starts, CheckUserAccount fetches the wallet balance, the payee details and the deposit limits,
 * and stores the limits in SharedPrefUtils. The payee details must arrive before payUsingUpi can
 * build the payment link. When the UPI app returns, onActivityResult reads its extras. On success,
 * addPoint posts the transaction to the server and shows the new balance; otherwise a retry dialog
 * appears.
 */
package com.welritec.matkaresultsapps.Wallet

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonObject
import com.welritec.matkaresultsapps.Dashboard.DemoDashboard
import com.welritec.matkaresultsapps.R
import com.welritec.matkaresultsapps.Utils.ApiPlaceHolder
import com.welritec.matkaresultsapps.Utils.BaseActivity
import com.welritec.matkaresultsapps.Utils.SharedPrefUtils
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

class Add_Cash : BaseActivity() {
    private lateinit var walletbalance : TextView
    private lateinit var backbtn : ImageView
    private lateinit var addcash : TextView
    private lateinit var addamount : EditText
    /**
     * upiid, merchantcode and holdername are assigned only in CheckUserAccount, in that order.
     * payUsingUpi tests merchantcode alone, because once it is set the other two are already set.
     */
    private lateinit var upiid:String
    private lateinit var merchantcode:String
    private lateinit var holdername:String
    private lateinit var onethousand : TextView
    private lateinit var fivethousand : TextView
    private lateinit var tenthousand : TextView
    private lateinit var twentythousand : TextView
    private lateinit var thirtythousand : TextView
    private lateinit var fiftythousand : TextView
    /**
     * Request code passed to startActivityForResult; onActivityResult does not compare it, so any
     * returning result goes through the status check.
     */
    val UPI_PAYMENT_REQUEST_CODE = 58595
    /**
     * status, approval, txnid and response hold the extras of the last UPI result. status is reset
     * before each read.
     */
    private var status : String? = null
    private var approval : String? = null
    private var txnid : String? = null
    private var response : String? = null
    /**
     * The limits are kept as strings from SharedPrefUtils or the server, and max, min and amount
     * are parsed from them on every click. This way, limits refreshed by CheckUserAccount apply to
     * the next attempt.
     */
    private lateinit var maxdeposite: String
    var max = 0
    private lateinit var mindeposite: String
    var min = 0
    var amount = 0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cash)
        onethousand = findViewById(R.id.onethousand)
        fivethousand = findViewById(R.id.fivethousand)
        tenthousand = findViewById(R.id.tenthousand)
        twentythousand = findViewById(R.id.twentythousand)
        thirtythousand = findViewById(R.id.thirtythousand)
        fiftythousand = findViewById(R.id.fiftythousand)
        addamount = findViewById(R.id.addamount)
        addcash = findViewById(R.id.addcash)
        walletbalance = findViewById(R.id.walletbalance)
        backbtn = findViewById(R.id.backbtn)
        // The !! needs the preferences to already hold both limits, such as values saved by an
        // earlier CheckUserAccount response.
        mindeposite = SharedPrefUtils.getMinDeposite(this)!!
        maxdeposite = SharedPrefUtils.getMaxDeposite(this)!!
        addcash.setOnClickListener(View.OnClickListener {
            // Parsing happens only for non-empty text. On empty text, amount, min and max keep
            // their earlier values, but the first branch below catches that case before they are
            // compared.
            if (addamount.text.toString() !="")
            {
                amount = addamount.text.toString().toInt()
                min = mindeposite.toInt()
                max = maxdeposite.toInt()
            }
            if (addamount.text.toString() =="")
            {
                addamount.requestFocus()
                addamount.error = "Enter Amount"
            }
            else if (amount<min)
            {
                addamount.requestFocus()
                showSnackBarRed("Minimum deposit is $min points")
            }
            else if (amount>max)
            {
                addamount.requestFocus()
                showSnackBarRed("Maximum deposit is $max points")
            }
            else{
                // The raw field text, not the parsed Int, becomes the UPI "am" value, so "1000" is
                // sent as am=1000.
                payUsingUpi(addamount.text.toString())
            }
        })

        // Preset buttons only fill the field; the limits are still checked when addcash is tapped.
        onethousand.setOnClickListener(
            View.OnClickListener {
                addamount.setText("1000")
            }
        )
        fivethousand.setOnClickListener(
            View.OnClickListener {
                addamount.setText("5000")
            }
        )
        tenthousand.setOnClickListener(
            View.OnClickListener {
                addamount.setText("10000")
            }
        )
        twentythousand.setOnClickListener(
            View.OnClickListener {
                addamount.setText("20000")
            }
        )
        thirtythousand.setOnClickListener(
            View.OnClickListener {
                addamount.setText("30000")
            }
        )
        fiftythousand.setOnClickListener(
            View.OnClickListener {
                addamount.setText("50000")
            }
        )
        backbtn.setOnClickListener(
            View.OnClickListener {
                finish()
            }
        )

    }
    private fun getUpiPaymentUri(name: String, merchantcode:String, orderid: String, upiId: String, transactionNote: String, rupees: String): Uri {
        return Uri.Builder()
            .scheme("upi")
            .authority("pay")
            .appendQueryParameter("pa", upiId)
            .appendQueryParameter("pn", name)
            .appendQueryParameter("tr", orderid)
            .appendQueryParameter("mcc", merchantcode)
            .appendQueryParameter("tn", transactionNote)
            .appendQueryParameter("am", rupees)
            .appendQueryParameter("cu", "INR")
            .build()
    }
    fun payUsingUpi(rupees: String) {
        // The account details come from an asynchronous request started in onStart, so a tap
        // before it answers stops here instead of reading uninitialised properties.
        if (!::merchantcode.isInitialized) {
            showSnackBarRed("Account details not loaded yet")
            return
        }
        val upiPayIntent = Intent(Intent.ACTION_VIEW)
        val paymentUri : Uri = getUpiPaymentUri(
            holdername, merchantcode, "", upiid, "", rupees)
        upiPayIntent.data = paymentUri
        // Wrapping the intent in a chooser lets the user pick among installed UPI apps each time.
        val chooser = Intent.createChooser(upiPayIntent, "Pay with")

        if (chooser.resolveActivity(packageManager) != null) {
            // The three-argument startActivityForResult with an options Bundle exists from API 16,
            // which this check guards.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivityForResult(chooser, UPI_PAYMENT_REQUEST_CODE, null)
            } else {
                Toast.makeText(
                    this,
                    "Does not support on your phone",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }else{
            Toast.makeText(this,"No UPI app found, please install one to continue",Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("SetTextI18n")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Clearing status first means a result with no data intent cannot reuse a previous success
        // and credit the wallet twice.
        status = null
        if(data!=null) {
            status = data.getStringExtra("Status")
            approval = data.getStringExtra("ApprovalRefNo")
            txnid = data.getStringExtra("txnId")
            response = data.getStringExtra("response")
            Toast.makeText(this, "$status", Toast.LENGTH_SHORT).show()
            Toast.makeText(this, "$txnid", Toast.LENGTH_SHORT).show()
        }
        // && binds tighter than ||, so this requires RESULT_OK together with a status of exactly
        // "SUCCESS" or "Success". Any other spelling or a cancelled result goes to the failure
        // dialog.
        if (RESULT_OK == resultCode &&  status =="SUCCESS" || RESULT_OK == resultCode &&  status =="Success") {
            Log.e("result$status", "")
            Log.e("approval$approval", "")
            Log.e("txnid$txnid", "")
            // The amount is re-read from the field, and the status is lowercased, so "SUCCESS" is
            // sent as "success".
            addPoint(txnid,approval,addamount.text.toString(),status?.lowercase(Locale.ROOT))
            popupsuccess()
        } else {
           popupfail()
        }
    }
    /**
     * A one-button dialog; Done only dismisses it and does not change the screen.
     */
    private fun popupsuccess(){
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.payment_success_popup, null)
        dialogBuilder.setView(dialogView)
        val doneButton = dialogView.findViewById<TextView>(R.id.done)
        val alertDialog = dialogBuilder.create()
        doneButton.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.show()

    }
    /**
     * Failure dialog: Retry launches the payment again with whatever amount is now in the field,
     * skipping the min/max checks done by addcash. Close only dismisses.
     */
    private fun popupfail(){
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.payment_fail_popup, null)
        dialogBuilder.setView(dialogView)
        val closeButton = dialogView.findViewById<TextView>(R.id.fail)
        val retry = dialogView.findViewById<TextView>(R.id.retry)
        val alertDialog = dialogBuilder.create()

        retry.setOnClickListener {
            payUsingUpi(addamount.text.toString())
            alertDialog.dismiss()
        }
        closeButton.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.show()
    }
    fun addPoint(trxnid:String?,refno:String?,rupees:String,trxnstatus:String?) {
        // A new Retrofit client is built on each call, with the base URL from preferences plus
        // "/appapi/api/". The trailing slash is needed because Retrofit rejects base URLs that do
        // not end in "/".
        val retrofit = Retrofit.Builder()
            .baseUrl(SharedPrefUtils.getBaseUrl(this)!!+"/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val retrofitAPI = retrofit.create(ApiPlaceHolder::class.java)
        // The request body carries the stored app credentials and user id, plus the UPI
        // transaction id, approval reference, amount and status from onActivityResult.
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "apikey", SharedPrefUtils.getApikey(this)
        )
        jsonObject.addProperty(
            "appkey", SharedPrefUtils.getAppKey(this)
        )
        jsonObject.addProperty(
            "mid", SharedPrefUtils.getMid(this)
        )
        jsonObject.addProperty(
            "userid", SharedPrefUtils.getUserid(this)
        )
        jsonObject.addProperty(
            "order_id", ""
        ) //ORDERID
        jsonObject.addProperty(
            "trxn_id", trxnid
        )//TXNID
        jsonObject.addProperty(
            "ref_no", refno
        ) //APPROVALREFNO
        jsonObject.addProperty(
            "amount", rupees
        ) //RUPEES
        jsonObject.addProperty(
            "trxn_status", trxnstatus
        ) //STATUS
        jsonObject.addProperty(
            "appname", "UPI"
        )
        val call: Call<ResponseBody> = retrofitAPI.addPoint(jsonObject)
        //executing the call on response
        call.enqueue(object : Callback<ResponseBody?> {
            // Retrofit on Android runs these callbacks on the main thread, which is why views and
            // snackbars can be touched directly.
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            // string() consumes the body, so it is read once and parsed from the
                            // copy.
                            val res = response.body()!!.string()
                            val jsonObject = JSONObject(res)
                            val status = jsonObject.getString("status")
                            if (status == "success") {
                                showSnackBarGreen(jsonObject.getString("message"))
                                // The balance is shown as the raw server value, without the
                                // currency prefix that CheckUserAccount adds.
                                walletbalance.text = jsonObject.getString("wallet_balance")
                            } else {
                                showSnackBarRed("User not Register")
                            }
                        } catch (e: JSONException) {
                            showSnackBarRed("Catch")
                        }
                    } else {
                        showSnackBarRed("Response Body Error")
                    }
                } else {
                    showSnackBarRed("Response 200 Error")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })
    }
    @SuppressLint("SetTextI18n")
    fun CheckUserAccount() {
        val retrofit = Retrofit.Builder()
            .baseUrl(SharedPrefUtils.getBaseUrl(this)!!+"/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val retrofitAPI = retrofit.create(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject()
        jsonObject.addProperty(
            "apikey", SharedPrefUtils.getApikey(this)
        )
        jsonObject.addProperty(
            "appkey", SharedPrefUtils.getAppKey(this)
        )
        jsonObject.addProperty(
            "mid", SharedPrefUtils.getMid(this)
        )

        jsonObject.addProperty(
            "userid", SharedPrefUtils.getUserid(this)
        )
        val call: Call<ResponseBody> = retrofitAPI.checkUserAccount(jsonObject)
        //executing the call on response
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val res = response.body()!!.string()
                            val jsonObject = JSONObject(res)
                            val status = jsonObject.getString("status")
                            if (status == "success") {
                                // Expected shape: {"status":"success","data":{"0":{user
                                // fields},"appsetting":{"0":{setting fields}}}}. Each level is
                                // re-parsed from its string form.
                                val datavalue = jsonObject["data"].toString()
                                val json = JSONObject(datavalue)

                                val userdetails = json["0"].toString()
                                val jsonuser = JSONObject(userdetails)

                                val appsetting = json["appsetting"].toString()
                                val jsonsetting = JSONObject(appsetting)
                                val setting = jsonsetting["0"].toString()
                                val jsonset = JSONObject(setting)

                                // Shown as the R.string.Rs text, a space, then the balance, for
                                // example "₹ 250" if Rs is the rupee sign.
                                walletbalance.text = "${resources.getString(R.string.Rs)} ${jsonuser.getString("walletbalance")}"
                                holdername = jsonset.getString("merchantname")
                                upiid= jsonset.getString("upi_id")
                                merchantcode = jsonset.getString("merchantcode")
                                // The limits are saved to preferences so the next onCreate can
                                // read them, and also copied into the fields so the current screen
                                // uses them.
                                SharedPrefUtils.setMaxDeposite(this@Add_Cash, jsonset.getString("max_deposit"))
                                SharedPrefUtils.setMinDeposite(this@Add_Cash, jsonset.getString("min_deposit"))
                                maxdeposite = jsonset.getString("max_deposit")
                                mindeposite = jsonset.getString("min_deposit")
                                // A user flagged with user_demo "1" is moved to DemoDashboard and
                                // this screen is closed, so the limits and payee details loaded
                                // above go unused.
                                if(jsonuser.getString("user_demo").equals("1")){
                                    val intent = Intent(this@Add_Cash, DemoDashboard::class.java)
                                    startActivity(intent)
                                    finish()
                                }
                            } else {
                                showSnackBarRed("User not Register")
                            }
                        } catch (e: JSONException) {
                            showSnackBarRed("Catch")
                        }
                    } else {
                        showSnackBarRed("Response Body Error")
                    }
                } else {
                    showSnackBarRed("Response 200 Error")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })
    }

    /**
     * Runs on every start, including the return from a UPI app, so the balance and settings are
     * fetched again. This request and an addPoint started from onActivityResult run independently,
     * and whichever answers last sets walletbalance.
     */
    override fun onStart() {
        super.onStart()
        CheckUserAccount()
    }
}
