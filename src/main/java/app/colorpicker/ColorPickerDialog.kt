/*
 * Shows a dialog with two five-column color grids: a fixed palette and a spectrum built from the
 * current selection. show sets the listener and the starting color before initGrids fills both
 * grids, so that order matters. Tapping a palette cell stores the color and rebuilds both grids,
 * animating the spectrum. Tapping a spectrum cell rebuilds only the spectrum. OK dismisses the
 * dialog and then reports selectedColor.
 */
package app.colorpicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.ColorMath
import com.selvetor.atlas.R
import com.selvetor.atlas.views.ColorPickerDialog as BaseDialog

public class ColorPickerDialog(context: Context) : BaseDialog(context, R.layout.dialog_color) {
    private val colorGrid: GridLayout = findViewById<GridLayout>(R.id.color_grid).apply {
        columnCount = 5
    }
    private val spectrumGrid: GridLayout = findViewById<GridLayout>(R.id.spectrum_grid).apply {
        columnCount = 5
    }


    var selectedColor: Int = 0
    public var listener: ((Int) -> Any?)? = null


    init {
        findViewById<View>(R.id.btn_ok).setOnClickListener { onOkClick(it) }
    }


    private fun onOkClick(view: View) {
        dismiss()
        // Runs after dismiss. With no listener set, the choice is not reported.
        listener?.invoke(selectedColor)
    }


    private fun initGrids() {
        populateGrid()
        populateSpectrumGrid(false)
    }

    // Reuses existing grid cells where possible and marks the cell matching the selected color.
    private fun populateGrid(grid: GridLayout = colorGrid,
                             colors: IntArray = ColorPalette.defaultColors(),
                             selected: Int = ColorPalette.nearestColor(
                                 selectedColor
                             ),
                             animate: Boolean = false) {
        for (i in colors.indices) {
            val color = colors[i]
            // Existing cells are reused by index, so refilling a grid updates the cells in place
            // instead of adding new views.
            var view = if (grid.childCount > i) grid.getChildAt(i) else null

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.grid_item_color, grid, false)
                view.isClickable = true
                view.isFocusable = true
                grid.addView(view)
            }
            else if (animate) {
                view.scaleX = .35f
                view.scaleY = .35f
                view.animate().scaleX(1f).scaleY(1f).setDuration(350).setInterpolator(DecelerateInterpolator())
            }

            val colorView =
                view.findViewById<View>(R.id.color_view)
            applyColor(colorView,
                color,
                color == selected
            )

            // Each refill replaces the click listener, so a cell always reports the color it
            // currently shows.
            view.setOnClickListener { onGridItemClick(color, grid, it) }
        }
    }

    private fun onGridItemClick(newColor: Int, grid: GridLayout, view: View) {
        selectedColor = newColor

        // The grids are told apart by identity, so a grid that is neither of these two changes
        // only selectedColor.
        if (grid === colorGrid) {
            populateGrid()
            populateSpectrumGrid(true)
        }
        else if (grid === spectrumGrid) {
            populateSpectrumGrid(false)
        }
    }

    private fun populateSpectrumGrid(animate: Boolean) {
        populateGrid(
            spectrumGrid,
            ColorPalette.spectrumColors(
                selectedColor
            ),
            ColorMath.withAlpha(
                selectedColor, 0xFF
            ),
            animate
        )
    }


    public companion object ColorPickerCompanion {
        /**
         * An ImageView gets a new circle drawable, ringed when selected; a TextView gets the color
         * as its text color; any other view is left unchanged.
         */
        private fun applyColor(view: View, color: Int, isSelected: Boolean) {
            when (view) {
                is ImageView -> {
                    view.setImageDrawable(
                        ColorCircleDrawable(
                            view.context,
                            color,
                            isSelected
                        )
                    )
                }
                is TextView -> {
                    view.setTextColor(color)
                }
            }
        }
        public fun show(context: Context, color: Int, listener: ((Int) -> Any?)?) {
            val dialog = ColorPickerDialog(context)
            dialog.listener = listener
            dialog.selectedColor = color
            dialog.initGrids()
            dialog.show()
        }
    }
}
