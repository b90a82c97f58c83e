package app.calib;

/**
 * Least-squares cubic fit; coefficients hold ascending powers, constant term first.
 */
public final class CurveFitter {

    private static final int DEG = 3;
    /**
     * The arrays are stored, not copied, so changes the caller makes later are seen by a later
     * fit().
     */
    public final double[] xs;
    public final double[] ys;
    public final double[] weights;
    public double[] coefficients;

    public CurveFitter(double[] xs, double[] ys) {
        if (xs.length < 2 || xs.length != ys.length)
            throw new IllegalArgumentException("IllegalArgumentException occurred.");
        this.xs = xs;
        this.ys = ys;
        this.weights = new double[xs.length];
        for (int i = 0; i < xs.length; i++) weights[i] = 1.0;
        // Coefficients stay null unless exactly four points are given.
        fit();
    }

    /** Solves given system of linear equations
	 *
	 * @param coefficients  square matrix of coefficients for the system of linear equations
	 * @param constants constants in the system of linear equations
	 * @return solution (vector), or null if the system is invalid or all coefficients are zero
	 */
    public static double[] solve(double[][] coefficients, double[] constants) {
        if (coefficients.length == 0 || coefficients.length != constants.length) return null;		// bounds check
        for (int row = 0; row < coefficients.length; row++) {
            if (coefficients[row] == null || coefficients[row].length != coefficients.length) return null;
        }

        int dim = coefficients.length-1;					// dimension of system of linear equations is dim+1
        double solution[] = new double[coefficients.length];

        if (dim == 0) {			// if one equation and one unknown
            solution[0] = constants[0]/coefficients[0][0];
            return solution;
        }
        else {
            double constantsMJ[] = new double[dim];				// array of constants (coordinate vector) in system of linear equations
            double coefficientsMJ[][] = new double[dim][dim];	// matrix of coefficients for the system of linear equations
            // solve sub-system with reduced dimension
            int rowM = -1;
            int columnM = -1;

            // find rowM, columnM of the first non-zero coefficient (pivot)
            for (int k1=0; k1<=dim; k1++) {
                for (int k2=0; k2<=dim; k2++) {
                    if (coefficients[k1][k2] != 0) {
                        columnM = k2;
                        break;
                    }
                }
                if (columnM != -1) {
                    rowM = k1;
                    break;
                }
            }
            // An all-zero matrix has no pivot, so there is no solution.
            if (rowM == -1) return null;

            // Each other row is scaled by the pivot, minus the pivot row times its own columnM
            // entry, which removes that unknown. For [[2,1],[1,3]] with constants [5,10], pivot 2
            // gives 5y = 10*2 - 5*1 = 15, so y = 3.
            for (int row = 0, renum = 0; row<=dim; row++) {				// form system of linear equations of smaller dimension via
                if (row != rowM) {										// excluding rowM - th equation

                    constantsMJ[renum] = constants[row] * coefficients[rowM][columnM]	// of dimension dim
                            - constants[rowM] * coefficients[row][columnM];

                    for (int column = 0, renum2 = 0; column<=dim; column++) {
                        if (column != columnM) {	// coefficientsMJ[renum][renum2] - element of the reduced system with
                            // excluded rowM - th equation and
                            // excluded columnM - th column
                            coefficientsMJ[renum][renum2] = coefficients[row][column] * coefficients[rowM][columnM]
                                    - coefficients[rowM][column] * coefficients[row][columnM];
                            renum2++;
                        }
                    }
                    renum++;
                }
            }

            double solveMJ[] = solve(coefficientsMJ, constantsMJ);

            double constVal = constants[rowM];
            for (int renum2 = 0, renum3 = 0; renum2 <= dim; renum2++) {
                if (renum2 != columnM) {					// if column other excluded
                    // The assignment stores each sub-solution in its original column while taking
                    // its term off the pivot row's constant.
                    constVal -= coefficients[rowM][renum2] * (solution[renum2]=solveMJ[renum3++]);	// sum of products for equation after
                }																		// exclusion rowM - th equation
            }

            // In the example, x = (5 - 1*3)/2 = 1.
            solution[columnM] = constVal/coefficients[rowM][columnM];
            return solution;
        }
    }

    /** Weighted least-squares fit of a cubic polynomial */
    public final void fit() {

        // Only exactly four points reach the normal equations; otherwise coefficients keep their
        // previous value.
        if (xs==null || ys==null || DEG+1 != ys.length) return;
        // sumx[k] is the weighted sum of x^k for k = 0..6; at x = 500, x^6 is about 1.56e16.
        double sumx[] = new double[2*DEG +1];
        for (int i=0; i<2*DEG+1; i++) {
            sumx[i]=0;
            for (int j=0; j<xs.length; j++) {
                sumx[i]+=Math.pow(xs[j],i)*weights[j];
            }
        }
        double sumy[] = new double[DEG +1];
        for (int i=0; i<DEG+1; i++) {
            sumy[i]=0;
            for (int j=0; j<xs.length; j++) {
                sumy[i]+=Math.pow(xs[j],i)*ys[j]*weights[j];
            }
        }
        double [][] matrix = new double [DEG +1][DEG +1];
        for (int i=0; i<DEG +1; i++) {
            for (int j=0; j<DEG +1; j++) {
                // Entry (i, j) of the normal equations is the weighted sum of x^(i+j).
                matrix[i][j]=sumx[i+j];
            }
        }
        coefficients = solve(matrix, sumy);
    }
}
