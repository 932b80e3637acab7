/*
 * Full-screen picker of phone country codes. bindView sets up the RecyclerView with a section
 * indexer, then loads the country list on an io thread, sorts it with CommonUtils.sortName and
 * gives a copy to the adapter on the main thread. The adapter, the section indexer and the
 * fragment's mResultData all use that one list, and a row click reads mResultData at the row's
 * position, so they must agree. Picking a row posts an AreaCodeChangeEvent with the code and the
 * allowed number lengths, then pops this fragment off the stack.
 */
package com.mi.misupport.fragment;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;

import com.mi.misupport.R;
import com.mi.misupport.activity.BaseActivity;
import com.mi.misupport.adapter.PhoneAreaSectionIndexer;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.listener.OnItemClickListener;
import com.mi.misupport.utils.CommonUtils;
import com.mi.misupport.utils.FragmentNaviUtils;
import com.mi.misupport.utils.KeyboardUtils;
import com.mi.misupport.utils.PhoneNumUtils;
import com.mi.misupport.view.IndexableRecyclerView;
import com.mi.misupport.view.TitleBar;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AreaCodeFragment extends BaseFragment implements View.OnClickListener {

    @Bind(R.id.title_bar)
    TitleBar mTitleBar;
    @Bind(R.id.recycler_view)
    IndexableRecyclerView recyclerView;

    /**
     * Receives the loaded list through AreaCodeAdapter.setData and is attached to the RecyclerView
     * in bindView, so it sees the same order the adapter shows.
     */
    PhoneAreaSectionIndexer sectionIndexer;

    private AreaCodeAdapter mDataAdapter;

    /**
     * Sorted copy of the loaded list, shared by reference with the adapter. It stays null until
     * the first non-empty load; until then the adapter reports no rows, so the click listener has
     * nothing to index.
     */
    private List<PhoneNumUtils.CountryPhoneNumData> mResultData;

    /**
     * Stops bindView from starting a second load while one is still in flight. It is set when the
     * load starts and cleared when it ends, in onNext or onError.
     */
    boolean getPhoneAreaRunning = false;

    public static final String KEY_COUNTRY_ISO = "country_iso";
    /**
     * Read from GlobalData once, when the class initializes, so every instance returns the same
     * code.
     */
    public static final int REQUEST_CODE = GlobalData.getRequestCode();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.area_code_fragment, container, false);
    }

    @Override
    protected void bindView() {
        mTitleBar.setBackTitle(R.string.select_phone_area);
        // The back arrow goes through onClick to onBackPressed, which pops this fragment.
        mTitleBar.getBackIv().setOnClickListener(this);

        sectionIndexer = new PhoneAreaSectionIndexer();
        mDataAdapter = new AreaCodeAdapter();
        mDataAdapter.setOnItemClickListener(mOnItemClick);


        recyclerView.setAdapter(mDataAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.setSectionIndexer(sectionIndexer);
        recyclerView.enableScrollListener(true);


        if (!getPhoneAreaRunning) {
            getPhoneAreaRunning = true;
            // subscribeOn(io) moves the lookup and the sort off the main thread, and
            // observeOn(mainThread) delivers the result where the adapter and views may be
            // touched.
            Observable.create(new Observable.OnSubscribe<List<PhoneNumUtils.CountryPhoneNumData>>() {
                @Override
                public void call(Subscriber<? super List<PhoneNumUtils.CountryPhoneNumData>> subscriber) {
                    // If the fragment is already detached, the load ends in onError, which clears
                    // the running flag and shows the message as a toast.
                    if (isDetached()) {
                        subscriber.onError(new Exception("activity detached"));
                        return;
                    }

                    List<PhoneNumUtils.CountryPhoneNumData> countries = PhoneNumUtils.getCountryPhoneNumDataList();

                    // An empty list skips sorting and still reaches onNext, which then leaves the
                    // adapter unchanged.
                    if (countries.size() > 0) {
                        Collections.sort(countries, new Comparator<PhoneNumUtils.CountryPhoneNumData>() {
                            @Override
                            public int compare(PhoneNumUtils.CountryPhoneNumData lb, PhoneNumUtils.CountryPhoneNumData rb) {
                                return CommonUtils.sortName(lb.countryName, rb.countryName);
                            }
                        });

                    }

                    // The subscriber does all its work in onNext, and its onCompleted is empty.
                    subscriber.onNext(countries);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<PhoneNumUtils.CountryPhoneNumData>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            getPhoneAreaRunning = false;
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(List<PhoneNumUtils.CountryPhoneNumData> result) {
                            getPhoneAreaRunning = false;
                            // A detached fragment drops the result. An empty result keeps the old
                            // rows, and showIndexBar is not called.
                            if (!isDetached()) {
                                if (result.size() > 0) {
                                    // The new ArrayList is the one list that both the adapter and
                                    // the click listener index into.
                                    mResultData = new ArrayList<>(result);
                                    mDataAdapter.setData(mResultData);
                                    recyclerView.showIndexBar();
                                    mDataAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                onBackPressed();
                break;
        }
    }

    /**
     * Posted on the default EventBus when a row is picked. It carries the raw countryCode, without
     * the '+' that appears only on screen, and the lengths list from the country data.
     */
    public static class AreaCodeChangeEvent {
        private String countryCode;
        private ArrayList<Integer> numLen;

        public AreaCodeChangeEvent(String countryCode, ArrayList<Integer> numLen) {
            this.countryCode = countryCode;
            this.numLen = numLen;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public ArrayList<Integer> getNumLen() {
            return numLen;
        }
    }

    /**
     * Position of the last clicked row, or -1 until the first click.
     */
    int selectedArea = -1;
    OnItemClickListener mOnItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            selectedArea = position;
            // The position comes straight from the adapter. It lines up only because the adapter
            // holds this same list object.
            PhoneNumUtils.CountryPhoneNumData data = mResultData.get(selectedArea);
            EventBus.getDefault().post(new AreaCodeChangeEvent(data.countryCode, data.lengths));
            onBackPressed();
        }
    };

    /**
     * Inner, non-static class, so setData can reach the fragment's sectionIndexer.
     */
    class AreaCodeAdapter extends RecyclerView.Adapter<AreaCodeAdapter.AreaCodeViewHolder> {

        private OnItemClickListener mClickListener;
        /**
         * Shadows the fragment field of the same name; after setData, both point at the same list.
         */
        private List<PhoneNumUtils.CountryPhoneNumData> mResultData;

        public void setOnItemClickListener(OnItemClickListener clickListener) {
            this.mClickListener = clickListener;
        }

        public AreaCodeAdapter() {

        }

        public void setData(List<PhoneNumUtils.CountryPhoneNumData> data) {
            this.mResultData = data;
            // Only a non-empty list reaches the indexer. Passing null or an empty list empties the
            // rows but leaves the indexer with its previous data.
            if (data != null && data.size() != 0) {
                sectionIndexer.setDataList(data);
            }
        }

        @Override
        public int getItemCount() {
            return mResultData == null ? 0 : mResultData.size();
        }

        @Override
        public AreaCodeAdapter.AreaCodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.area_code_list_item, viewGroup, false);
            return new AreaCodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AreaCodeAdapter.AreaCodeViewHolder holder, final int position) {
            // A position past the end of the list leaves the holder as it was.
            if (mResultData != null && mResultData.size() != 0 && mResultData.size() > position) {
                final PhoneNumUtils.CountryPhoneNumData data = mResultData.get(position);
                // Rows missing a name or a code get no text and no click listener.
                if (!TextUtils.isEmpty(data.countryName) && !TextUtils.isEmpty(data.countryCode)) {
                    holder.area.setText(data.countryName);
                    // For example, a countryCode of 86 is shown as +86.
                    holder.num.setText(String.format("+%1$s", data.countryCode));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mClickListener != null) {
                                // Reports the position captured when the row was bound, not the
                                // holder's position at click time.
                                mClickListener.onItemClick(view, position);
                            }
                        }
                    });
                } else {
                    // A recycled row keeps nothing of the country it showed before.
                    holder.area.setText("");
                    holder.num.setText("");
                    holder.itemView.setOnClickListener(null);
                }
            }
        }

        public class AreaCodeViewHolder extends RecyclerView.ViewHolder {
            public TextView area;
            public TextView num;

            public AreaCodeViewHolder(View itemView) {
                super(itemView);
                // Both ids must exist in area_code_list_item. Otherwise these fields are null, and
                // onBindViewHolder fails when it sets text.
                area = (TextView) itemView.findViewById(R.id.area);
                num = (TextView) itemView.findViewById(R.id.number_tv);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        // The same pop that BaseFragment.finish does, reached from onBackPressed and from a row
        // click.
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public static void openFragment(BaseActivity activity) {
        // The keyboard is hidden before the fragment is added, so it does not cover the list.
        KeyboardUtils.hideKeyboard(activity);
        FragmentNaviUtils.addFragment(activity, AreaCodeFragment.class);
    }

    /**
     * 由于耗时操作，这样子会有个隐式引用，有可能会内存泄露。
     */
    private class GetPhoneAreaTask extends AsyncTask<Void, Void, List<PhoneNumUtils.CountryPhoneNumData>> {
        /**
         * Stays null when the task is built with null. doInBackground then returns an empty list,
         * and onPostExecute does nothing.
         */
        private WeakReference<AreaCodeFragment> reference = null;

        public GetPhoneAreaTask(AreaCodeFragment fragment) {
            if (fragment != null) {
                reference = new WeakReference<AreaCodeFragment>(fragment);
            }
        }

        @Override
        protected List<PhoneNumUtils.CountryPhoneNumData> doInBackground(Void... params) {
            List<PhoneNumUtils.CountryPhoneNumData> mTotalDatas = new ArrayList<>();
            if (reference != null && reference.get() != null) {
                AreaCodeFragment fragment = reference.get();
                if (fragment != null) {
                    // The flag is set on the worker thread here and cleared on the main thread in
                    // onPostExecute.
                    fragment.getPhoneAreaRunning = true;
                    mTotalDatas = PhoneNumUtils.getCountryPhoneNumDataList();

                    if (mTotalDatas.size() > 0) {
                        Collections.sort(mTotalDatas, new Comparator<PhoneNumUtils.CountryPhoneNumData>() {
                            @Override
                            public int compare(PhoneNumUtils.CountryPhoneNumData lb, PhoneNumUtils.CountryPhoneNumData rb) {
                                return CommonUtils.sortName(lb.countryName, rb.countryName);
                            }
                        });

                    }
                }
            }
            return mTotalDatas;
        }

        @Override
        protected void onPostExecute(List<PhoneNumUtils.CountryPhoneNumData> result) {
            if (reference != null && reference.get() != null) {
                AreaCodeFragment fragment = reference.get();
                if (fragment != null) {
                    fragment.getPhoneAreaRunning = false;
                    // Same update as the Rx onNext path: copy the list, give it to the adapter,
                    // show the index bar, then redraw.
                    if (result.size() > 0) {
                        fragment.mResultData = new ArrayList<>(result);
                        fragment.mDataAdapter.setData(fragment.mResultData);
                        fragment.recyclerView.showIndexBar();
                        fragment.mDataAdapter.notifyDataSetChanged();

                    }
                }
            }
        }
    }
}
