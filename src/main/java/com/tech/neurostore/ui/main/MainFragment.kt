/*
 * Shows fridges as markers on a Google map and opens a dialog for the tapped one. On view creation
 * it also checks whether a bank card is set up and sends the push token and language to the
 * service; on every resume it shows a stored push message. The fragment forwards its lifecycle to
 * mapView and gets the map asynchronously, and because the fridge list can arrive before the map,
 * it keeps the list in pendingFridgeList until onMapReady. Each server call is a LiveData of
 * Result observed with viewLifecycleOwner, and the shared flag MainActivity.isFirstLocalStart
 * gates the first-entrance work.
 */
package com.tech.neurostore.ui.main

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.model.PushFridge
import com.tech.neurostore.data.network.Result
import com.tech.neurostore.data.network.respopses.Fridge
import com.tech.neurostore.data.preferences.PreferencesStore
import com.tech.neurostore.services.PushService
import com.tech.neurostore.services.PushWorker
import com.tech.neurostore.ui.main.viewmodel.MainViewModel
import com.tech.neurostore.ui.wallet.viewmodel.WalletViewModel
import com.tech.neurostore.utils.Utils
import com.tech.neurostore.utils.getErrorName
import com.tech.neurostore.utils.getErrorReadable
import com.tech.neurostore.utils.showDefaultDialog
import com.tech.neurostore.utils.showDetailSaleDialog
import com.tech.neurostore.utils.showOpeningSoonDialog
import com.tech.neurostore.utils.showPushFridgeDialog
import com.tech.neurostore.utils.showPushInfoDialog
import com.tech.neurostore.utils.showSaleDialog
import com.tech.neurostore.utils.showToast
import com.tech.neurostore.utils.showUnitedAddCardDialogAndHelp
import kotlinx.android.synthetic.main.fragment_main.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Registered with the map both as the ready callback (getMapAsync(this)) and as the marker click
 * listener (set in initMap), so both kinds of map callbacks arrive in this class.
 */
class MainFragment : Fragment(R.layout.fragment_main), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private val TAG = MainFragment::class.simpleName

    /**
     * Null until onMapReady. Every use goes through ?., so calls made before the map is ready do
     * nothing instead of failing.
     */
    private var googleMap: GoogleMap? = null

    /** A fridge list that came before the map was ready, placed once onMapReady runs. */
    private var pendingFridgeList: List<Fridge>? = null

    /**
     * Both view models are resolved lazily by Koin on first access and are scoped to this
     * fragment.
     */
    private val mainViewModel by viewModel<MainViewModel>()

    private val walletViewModel by viewModel<WalletViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * The order matters: the map and the permission check start first, then the data requests.
     * checkTokenCards and sendAppLanguage must run before the first-entrance flag is cleared at
     * the end.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGoogleMap(savedInstanceState)
        initRes()
        clicks()
        getFridgesLocation()
        checkTokenCards()
        sendPushToken()
        sendAppLanguage()
        // Cleared only after checkTokenCards and sendAppLanguage have read it through
        // isFirstEntrance. Moving this line earlier would skip both first-entrance checks; logout
        // sets the flag back to true.
        MainActivity.isFirstLocalStart = false
    }

    /**
     * Отправляем пушовый токен на сервис, если он новый.
     * */
    private fun sendPushToken() {
        // When isPushTokenNew is false, nothing is sent. Apart from its own Retry branch,
        // updatePushToken is started only from here.
        if (mainViewModel.isPushTokenNew) {
            updatePushToken()
        }
    }

    /**
     * Отправляем язык на сервис при первом входе, если выбран язык системы.
     */
    private fun sendAppLanguage() {
        // The language is sent only for a logged-in user on first entrance whose preference is the
        // system language (LOCALE_SYS).
        if (mainViewModel.isLoggedIn && isFirstEntrance() && mainViewModel.languagePref == PreferencesStore.LOCALE_SYS) {
            // The value sent is the resolved currentLanguage, not the stored LOCALE_SYS
            // preference.
            updateLanguage(mainViewModel.currentLanguage)
        }
    }

    /**
     * Настройка GoogleMap
     */
    private fun initGoogleMap(savedInstanceState: Bundle?) {
        // Асинхронное подключение к GoogleMaps
        mapView.onCreate(savedInstanceState)
        // getMapAsync hands the map to onMapReady later, so nothing in this method can use
        // googleMap yet. mapView.onCreate has to run before it, because the map view needs its
        // lifecycle forwarded.
        mapView.getMapAsync(this)

        // Стартуем проверку разрешений
        checkMapsPermission()

    }

    override fun onMapReady(map: GoogleMap) {
        // Assigned before initMap, because initMap and the other helpers reach the map only
        // through googleMap?.
        googleMap = map

        // Настраиваем карту
        initMap()
        // Подключаем позиционирование пользователя
        refreshMyLocationEnable()
        // A list that addFridgeToMap stored while the map was null is placed now and then dropped,
        // so it is never placed a second time from here.
        pendingFridgeList?.let { addFridgeToMap(it) }
        pendingFridgeList = null
    }


    /**
     * Инициализация функций GoogleMap
     */
    private fun initMap() {
        setMapLocationButton()

        // При появлении, перемещаем камеру на Київ
        val kyiv = LatLng(50.4546, 30.5238)
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(kyiv, 11f))

        // Отключаем панель инструментов GoogleMap
        googleMap?.uiSettings?.isMapToolbarEnabled = false

        // Активируем слушатель на маркеры
        googleMap?.setOnMarkerClickListener(this)

    }

    /**
     * Размещяем кнопку установки местоположения МойГуглМап в нижний правый угол
     */
    private fun setMapLocationButton() {

        // The button is reached through view ids parsed from the strings "1" and "2": first the
        // view with the first id, then its parent, then that parent's child with the second id.
        // That view must carry RelativeLayout.LayoutParams and be an ImageView, or the casts below
        // throw.
        val locationButton =
            (mapView.findViewById<View>(Integer.parseInt("1")).parent as View).findViewById<View>(
                Integer.parseInt("2")
            )
        val layoutParams = locationButton.layoutParams as RelativeLayout.LayoutParams
        // положение на пересечении RIGHT и BOTTOM
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        // ALIGN_PARENT_TOP is removed (rule value 0) before ALIGN_PARENT_BOTTOM is added, which
        // moves the button from the top edge to the bottom. The margins that follow are raw
        // pixels, so on denser screens the gap looks smaller.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        // позиция кнопки
        layoutParams.setMargins(0, 0, 21, 32)
        (locationButton as ImageView).setImageResource(R.drawable.vec_icon_location_button)
    }

    /**
     * Проверяем доступ к GPS
     */
    private fun checkMapsPermission() {

        // Dexter requests fine and coarse location together. onSameThread delivers the listener
        // callbacks on the thread that called check.
        Dexter.withContext(requireContext()).withPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {

                    report?.let {
                        // Only the case where every permission is granted acts here. A partial
                        // grant, such as coarse only, does nothing in this callback, although
                        // refreshMyLocationEnable accepts it when onMapReady calls it.
                        if (report.areAllPermissionsGranted()) {
                            Log.d(TAG, "areAllPermissionsGranted")
                            // The map may already be ready, so the layer is enabled here as well.
                            refreshMyLocationEnable()
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    Log.d(TAG, "onPermissionRationaleShouldBeShown")
                    // Continuing the token asks the system again without showing the user any
                    // rationale screen.
                    token?.continuePermissionRequest()
                }
            }).withErrorListener {
                // Request errors are only logged, so the map simply stays without the my-location
                // layer.
                Log.d(TAG, "Permission Error ${it.name}")
            }
            .onSameThread()
            .check()
    }


    /**
     * Вкл-ем местоположение если разрешение получено
     */
    private fun refreshMyLocationEnable() {
        // Runs from onMapReady and again once the location permission is granted.
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "Permission OK")
            // Either fine or coarse permission alone is enough. When this runs from the permission
            // callback before the map is ready, googleMap?. makes it a no-op, and onMapReady calls
            // it again later.
            googleMap?.isMyLocationEnabled = true
        }
    }

    /**
     * Получаем список холодильков
     */
    private fun getFridgesLocation() {
        // Each Result state is handled separately. Success places markers, Retry re-enters this
        // method, Kick logs the user out, and Exception shows a readable toast.
        mainViewModel.fridgesLocation.observe(viewLifecycleOwner, { responseResult ->
            when (responseResult) {
                is Result.Loading -> {
                    Log.d(TAG, "getFridgesLocation Loading")
                }
                is Result.Success -> {
                    Log.d(TAG, "getFridgesLocation Success")
                    val response = responseResult.data

                    // An error code of 0 means success. Any other code becomes a localized toast
                    // through getErrorName, and no markers are added.
                    if (response.error.code == 0) {
                        addFridgeToMap(response.fridgeList)
                    } else {
                        Log.d(TAG, "ERROR ${response.error.message}")
                        requireContext().showToast(response.error.code.getErrorName(requireContext()))
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "getFridgesLocation Retry ")
                    // Retry calls this method again, which observes mainViewModel.fridgesLocation
                    // once more with the view's lifecycle owner.
                    getFridgesLocation()
                }
                is Result.Kick -> {
                    Log.d(TAG, "getFridgesLocation Kick")
                    // A Kick from the fridge request ends the session through logout.
                    logout()
                }
                is Result.Exception -> {
                    Log.d(TAG, "getFridgesLocation Exception ${responseResult.exception.message}")
                    requireContext().showToast(responseResult.exception.getErrorReadable(requireContext()))
                }
            }
        })

    }


    /**
     * Получаем данные по картам и определяем, добавлена ли хоть одна карта для работы с системой
     */
    private fun checkTokenCards(retry: Boolean = false) {
        // Cards are requested only on the first entrance and only when no favourite card is
        // stored; a Retry asks again after the first-entrance flag was cleared.
        if (retry || isFirstEntrance() && isFavoriteCarEmpty()) {
            // The observer is bound to viewLifecycleOwner, so results stop being delivered once
            // the view is destroyed.
            walletViewModel.getTokenCardList().observe(viewLifecycleOwner) { responseResult ->
                when (responseResult) {
                    is Result.Loading -> {
                        Log.d(TAG, "getTokenCardList Loading")
                    }
                    is Result.Success -> {
                        Log.d(TAG, "getTokenCardList Success")
                        val response = responseResult.data

                        if (response.error.code == 0) {
                            // The add-card dialog appears only when the request succeeds and
                            // returns an empty card list. A non-empty list shows nothing, and an
                            // error code shows a toast instead.
                            if (response.cardList.isEmpty()) {
                                showAddCardDialog()
                            }
                        } else {
                            Log.d(TAG, "ERROR ${response.error.message}")
                            requireContext().showToast(response.error.code.getErrorName(requireContext()))
                        }
                    }
                    is Result.Retry -> {
                        Log.d(TAG, "getTokenCardList Retry ")
                        // retry = true skips the gate, because isFirstLocalStart can already be
                        // false by the time the Retry arrives.
                        checkTokenCards(retry = true)
                    }
                    is Result.Kick -> {
                        Log.d(TAG, "getTokenCardList Kick")
                        // As with the fridge list, a Kick from the card request logs the user out.
                        logout()
                    }
                    is Result.Exception -> {
                        Log.d(
                            TAG,
                            "getTokenCardList Exception ${responseResult.exception.message}"
                        )
                        requireContext().showToast(
                            responseResult.exception.getErrorReadable(
                                requireContext()
                            )
                        )
                    }
                }
            }
        }
    }


    /**
     * Регистрируем пуш токен на сервисе
     * */
    private fun updatePushToken() {
        // Unlike the fridge and card calls, a non-zero error code here is only logged, not shown
        // as a toast. Kick only logs and does not log out.
        mainViewModel.updatePushToken().observe(viewLifecycleOwner, { responseResult ->
            when (responseResult) {
                is Result.Loading -> {
                    Log.d(TAG, "updatePushToken Loading")
                }
                is Result.Success -> {
                    Log.d(TAG, "updatePushToken Success")
                    val response = responseResult.data

                    if (response.error.code == 0) {
                        Log.d(TAG, "updatePushToken CODE_SUCCESS")
                    } else {
                        Log.d(TAG, "ERROR ${response.error.message}")
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "updatePushToken Retry ")
                    updatePushToken()
                }
                is Result.Kick -> {
                    Log.d(TAG, "updatePushToken Kick")
                }
                is Result.Exception -> {
                    Log.d(TAG, "updatePushToken Exception ${responseResult.exception.message}")
                    requireContext().showToast(responseResult.exception.getErrorReadable(requireContext()))
                }
            }
        })

    }

    /**
     * Обновляем язык на сервисе
     * */
    private fun updateLanguage(language: String) {
        // Handled in the same way as updatePushToken. On Retry, the same language string is sent
        // again.
        mainViewModel.updateLanguage(language).observe(viewLifecycleOwner, { responseResult ->
            when (responseResult) {
                is Result.Loading -> {
                    Log.d(TAG, "updateLanguage Loading")
                }
                is Result.Success -> {
                    Log.d(TAG, "updateLanguage Success")
                    val response = responseResult.data

                    if (response.error.code == 0) {
                        Log.d(TAG, "updateLanguage CODE_SUCCESS")
                    } else {
                        Log.d(TAG, "ERROR ${response.error.message}")
                    }
                }
                is Result.Retry -> {
                    Log.d(TAG, "updateLanguage Retry ")
                    updateLanguage(language)
                }
                is Result.Kick -> {
                    Log.d(TAG, "updateLanguage Kick")
                }
                is Result.Exception -> {
                    Log.d(TAG, "updateLanguage Exception ${responseResult.exception.message}")
                    requireContext().showToast(responseResult.exception.getErrorReadable(requireContext()))
                }
            }
        })

    }


    /**
     * Добавляем холодильки на карту
     */
    private fun addFridgeToMap(fridgeList: List<Fridge>) {
        // If the map is not ready, the list is stored for onMapReady and the loop below places
        // nothing. For example, 3 fridges arriving early are stored, then all 3 are placed once
        // onMapReady runs. A later early list replaces an earlier one.
        if (googleMap == null) pendingFridgeList = fridgeList
        for (fridge in fridgeList) {
            // Markers are placed only if onMapReady has already set googleMap; a list that arrives
            // before that is kept and placed from onMapReady.
            googleMap?.let { map ->
                val status = mainViewModel.getFridgeStatus(fridge)

                // The fridge's coordinate.width is used as the latitude and coordinate.length as
                // the longitude.
                val marker = map.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            fridge.coordinate.width.toDouble(),
                            fridge.coordinate.length.toDouble()
                        )
                    ).icon(getFridgePicker(status))
                )

                marker?.let {
                    // The Fridge stored as the marker's tag is what onMarkerClick reads back
                    // later.
                    marker.tag = fridge
                }
            }
        }

    }


    /**
     * Возвращаем иконку маркера для каждого холодильника
     */
    private fun getFridgePicker(status: Utils.FridgeStatus): BitmapDescriptor? {
        // The when is exhaustive over the three FridgeStatus values, and each status has its own
        // drawable. The same status also decides which dialog onMarkerClick opens.
        return when (status) {
            Utils.FridgeStatus.SALE -> {
                // Преобразуем drawable в Bitmap для маркера
                val bitmap = AppCompatResources
                    .getDrawable(requireContext(), R.drawable.vec_icon_map_marker_sale)
                    ?.toBitmap()

                BitmapDescriptorFactory.fromBitmap(bitmap!!)
            }
            Utils.FridgeStatus.ACTIVE -> {
                // Преобразуем drawable в Bitmap для маркера
                val bitmap = AppCompatResources
                    .getDrawable(requireContext(), R.drawable.vec_icon_map_marker_active)
                    ?.toBitmap()

                BitmapDescriptorFactory.fromBitmap(bitmap!!)
            }
            Utils.FridgeStatus.NOT_ACTIVE -> {
                // Преобразуем drawable в Bitmap для маркера
                val bitmap = AppCompatResources
                    .getDrawable(requireContext(), R.drawable.vec_icon_map_marker_no_active)
                    ?.toBitmap()

                BitmapDescriptorFactory.fromBitmap(bitmap!!)
            }
        }
    }


    /**
     * Клики по холодилькам на карте
     */
    override fun onMarkerClick(marker: Marker): Boolean {

        // Markers here come only from addFridgeToMap, which tags each one with its Fridge, so the
        // cast holds for them.
        val fridge = marker.tag as Fridge
        // The camera is centred on the marker without animation and keeps its current zoom.
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLng(
                LatLng(marker.position.latitude, marker.position.longitude)
            )
        )

        // The status is computed again at click time rather than read from the marker icon.
        val status = mainViewModel.getFridgeStatus(fridge)

        when (status) {
            Utils.FridgeStatus.SALE -> showSaleWindow(fridge)
            Utils.FridgeStatus.ACTIVE -> showNormalWindow(fridge)
            Utils.FridgeStatus.NOT_ACTIVE -> showOpeningSoonWindow(fridge)
        }

        // Returning true consumes the click, so the map does not also run its default marker
        // handling of centring the camera and opening an info window.
        return true
    }

    /**
     * Проверяем прислали ли пушовый месадж
     */
    private fun checkFridgeMessage() {
        // fridgePush comes from the view model and is null when no push message is stored.
        val message = mainViewModel.fridgePush
        Log.d("PUSH", "PUSH FRIDGE -> $message")

        // Признак того, что приложение открыто нажатием на уведомление
        val push = requireActivity().intent?.extras?.getBoolean(PushWorker.NOTIFICATION_CLICK)
        Log.d("PUSH", "PUSH -> $push")

        // After a notification tap, the message is shown whatever its importance, and the tap
        // extra is then removed so a later onResume does not treat it as a tap again. Without a
        // tap, only messages flagged important are shown, on each resume while fridgePush still
        // returns them.
        if (push == true && message != null) {
            Log.d("PUSH", "Показуємо любий пуш бо був натиск")
            showFridgePushMessage(message)
            requireActivity().intent.removeExtra(PushWorker.NOTIFICATION_CLICK)
        } else if (message != null && message.important) {
            Log.d("PUSH", "Показуємо тільки важливий пуш")
            showFridgePushMessage(message)
        }
    }

    /**
     * Определяем какой тип месаджа прислали
     */
    private fun showFridgePushMessage(message: PushFridge) {
        // The notification with PushWorker.NOTIFICATION_ID is cancelled first, so its tray entry
        // goes away once the message is on screen.
        clearNotification()

        // An action other than ACTION_SHOW_INFO or ACTION_SHOW_FRIDGE shows nothing, although the
        // notification has already been cancelled.
        when (message.action) {
            PushService.ACTION_SHOW_INFO -> showInfoMessage(message)
            PushService.ACTION_SHOW_FRIDGE -> showFridgeMessage(message)
        }
    }

    /**
     * The click handler is empty. Only dismissing the dialog has an effect: it asks the view model
     * to remove the stored push.
     */
    private fun showInfoMessage(message: PushFridge) {
        showPushInfoDialog(requireContext(), message) {

        }.setOnDismissListener {
            Log.d("PUSH", "setOnDismissListener")
            mainViewModel.removeFridgePush()
        }
    }

    /**
     * Works the same way as showInfoMessage, but with the fridge dialog. Dismissing it removes the
     * stored push through the view model.
     */
    private fun showFridgeMessage(message: PushFridge) {
        showPushFridgeDialog(requireContext(), message) {

        }.setOnDismissListener {
            mainViewModel.removeFridgePush()
        }
    }


    /**
     * Диалог товара на скидке
     */
    private fun showSaleWindow(fridge: Fridge) {
        // menuButton opens the menu screen with the fridge's name and uuid as FRIDGE_NAME and
        // FRIDGE_TOKEN. saleConstraintLayout opens the detail dialog on top of this one.
        showSaleDialog(requireContext(), fridge) {
            when (it.id) {
                R.id.menuButton -> {
                    Log.d("DIALOG", "MENU")
                    findNavController().navigate(
                        R.id.action_global_menuFragment, bundleOf(
                            "FRIDGE_NAME" to fridge.name,
                            "FRIDGE_TOKEN" to fridge.uuid
                        )
                    )
                }
                R.id.saleConstraintLayout -> {
                    showDetailSaleDialog(requireContext(), fridge)
                }
            }
        }
    }


    /**
     * Диалог обычных холодильничков
     */
    private fun showNormalWindow(fridge: Fridge) {
        // findFridgeLinearLayout opens the road map with only FRIDGE_TOKEN. menuButton passes both
        // the name and the uuid, as in the sale dialog.
        showDefaultDialog(requireContext(), fridge) {
            when (it.id) {
                R.id.findFridgeLinearLayout -> {
                    findNavController().navigate(
                        R.id.action_global_roadMapFragment, bundleOf(
                            "FRIDGE_TOKEN" to fridge.uuid
                        )
                    )
                }
                R.id.menuButton -> {
                    findNavController().navigate(
                        R.id.action_global_menuFragment, bundleOf(
                            "FRIDGE_NAME" to fridge.name,
                            "FRIDGE_TOKEN" to fridge.uuid,
                        )
                    )
                }
            }
        }
    }


    /**
     * Диалог ещё не подключённых холодильничков
     */
    private fun showOpeningSoonWindow(fridge: Fridge) {
        showOpeningSoonDialog(requireContext(), fridge) {

        }
    }

    /**
     * Окно "Добавьте банковскую карту для работы с системой"
     */
    private fun showAddCardDialog() {
        // Only addCardTextView leads anywhere, to the add-card screen. Clicks on other views in
        // the dialog are ignored.
        showUnitedAddCardDialogAndHelp(requireContext()) { view ->
            when (view.id) {
                R.id.addCardTextView -> {
                    findNavController().navigate(R.id.action_mainFragment_to_addTokenCardFragment)
                }
            }
        }
    }


    /**
     * Проверяем, выбрана ли любимая карта
     */
    private fun isFavoriteCarEmpty(): Boolean {
        // A null favourite card counts as empty, which is one of the conditions for the
        // first-entrance card check.
        return walletViewModel.getFavoriteCard() == null
    }


    /**
     * Проверяем, первый ли запуск приложения
     */
    private fun isFirstEntrance(): Boolean {
        // Reads the shared companion flag. It is set to false at the end of onViewCreated and back
        // to true by logout.
        return MainActivity.isFirstLocalStart
    }

    /**
     * Очистка уведомлений
     */
    private fun clearNotification() {

        val manager =
            requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels only the notification with this id. Notifications with other ids stay in the
        // tray.
        manager.cancel(PushWorker.NOTIFICATION_ID)
    }

    /**
     * To Logout User
     */
    private fun logout() {
        // The flag is reset before navigating away, so the next MainFragment after login runs the
        // first-entrance card and language checks again.
        MainActivity.isFirstLocalStart = true
        mainViewModel.logout()
        findNavController().navigate(R.id.action_global_logout)
    }


    private fun clicks() {

    }

    private fun initRes() {

    }


    override fun onResume() {
        super.onResume()
        // The map view needs each lifecycle call forwarded from the fragment in order to run.
        mapView.onResume()
        // Runs on every return to the screen, not only the first, so important push messages can
        // appear again.
        checkFridgeMessage()
    }

    override fun onPause() {
        super.onPause()
        // Forwarded so that the map view pauses together with the fragment.
        mapView.onPause()
    }

    override fun onDestroyView() {
        // The map view is released with the fragment's view, while the synthetic lookup still finds it.
        mapView?.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwards the low-memory signal so the map view can release what it holds.
        mapView.onLowMemory()
    }
}
