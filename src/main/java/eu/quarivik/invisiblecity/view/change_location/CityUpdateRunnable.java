package eu.quarivik.invisiblecity.view.change_location;

/**
 * Puts the found city's name and ID on the closest-city row, but only while the screen is still
 * open. cityName stays null when the response had no usable city or the city was deleted, and then
 * the searching text remains.
 */
class CityUpdateRunnable implements Runnable {
    final CityTransactionCallback callback;

    /* package */ CityUpdateRunnable(CityTransactionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        //No point in progressing any further if the activity isn't ready
        if (callback.responseListener.activity.activity != null && !callback.responseListener.activity.activity.isFinishing() && callback.responseListener.activity.adapter != null) {
            if (callback.cityName[0] != null) {

                //The closest city was saved

                // Set a new location and ID in the adapter
                callback.responseListener.activity.adapter.setCurrentLocation(callback.cityName[0], callback.cityId[0]);
            }
        }
    }
}
