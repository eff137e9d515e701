/*
 * Builds a bottom-sheet dialog whose root view is a RecyclerView of support options, labelled from
 * two string resources. newInstance puts an item count in the arguments, and onViewCreated reads
 * it back into the adapter. onAttach takes the Listener from the parent fragment, and onDetach
 * clears it. A tap on a row reports that row's adapter position to the Listener and then closes
 * the sheet. onCreateDialog hooks the show event so the sheet opens fully expanded.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class SupportDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set from the parent fragment on attach and cleared on detach; taps that arrive while it is
     * null are ignored.
     */
    var mListener: Listener? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Logs a "support_dialog" screen view each time the view is created; the cast needs the
        // fragment to be attached to an activity.
        AnalyticsHelper.sendScreenView(activity as Activity, "support_dialog")
        return inflater.inflate(R.layout.fragment_support_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast requires the root of fragment_support_dialog to be the RecyclerView itself, not
        // a layout that contains one.
        val recyclerView = view as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The count comes from the bundle built by newInstance; a fragment created any other way
        // has null arguments, and the !! throws.
        val itemCount = arguments!!.getInt(ARG_ITEM_COUNT)
        recyclerView.adapter = SupportItemAdapter(itemCount)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment must be shown as a child of a fragment that implements Listener; otherwise
        // the !! or the cast throws.
        mListener = parentFragment!! as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Open the bottom sheet fully expanded
        dialog.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            // The listener runs on every show, not only the first, so the sheet never stays at its
            // peek height.
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onSupportItemClicked(position: Int)
    }

    private inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_support_item_list_item, parent, false)) {
        val text: TextView

        init {
            text = itemView.findViewById(R.id.text)
            text.setOnClickListener {
                if (mListener != null) {
                    // Position 0 is the support_call row and position 1 is support_cancel, so the
                    // listener tells them apart by index.
                    mListener!!.onSupportItemClicked(adapterPosition)
                    dismiss()
                }
            }
        }
    }

    private inner class SupportItemAdapter(private val itemCount: Int) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Labels are looked up by position, so only positions 0 and 1 have text.
         */
        private val items: Array<String?> = arrayOf(getString(R.string.support_call), getString(R.string.support_cancel))
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if(position == 0){
                // Only the first row, the call option, is drawn in red_500.
                holder.text.setTextColor(resources.getColor(R.color.red_500))
            }

            holder.text.text = items[position]
        }


        override fun getItemCount(): Int {
           throw NotImplementedError("An operation is not implemented: Not yet implemented")
        }
    }

    companion object {
        private const val ARG_ITEM_COUNT = "item_count"

        /**
         * The count goes into the arguments bundle, which the framework keeps when it re-creates
         * the fragment.
         */
        fun newInstance(itemCount: Int): SupportDialogFragment {
            val fragment = SupportDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ITEM_COUNT, itemCount)
            fragment.arguments = args
            return fragment
        }
    }
}
